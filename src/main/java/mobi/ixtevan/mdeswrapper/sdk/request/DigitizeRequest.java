/*
 * Gson request body combining card and app identifiers, an encrypted instrument string,
 * terms-acceptance data, a response host and an EligibilityReceipt, which Gson writes as a nested
 * JSON object. ProvisionMasterCardRequestsUtil fills it in one of two ways, with or without cardId
 * and paymentAppInstanceId; the getters and setters only store and return values.
 */
package mobi.ixtevan.mdeswrapper.sdk.request;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.mdeswrapper.sdk.object.EligibilityReceipt;

public class DigitizeRequest{

	@SerializedName("cardId")
	private String cardId="";

	/**
	 * Has no default, unlike the other strings here, so it stays null and a default Gson omits it
	 * when the builder that skips it is used.
	 */
	@SerializedName("paymentAppInstanceId")
	private String paymentAppInstanceId;

	@SerializedName("encPaymentInstrument")
	private String encPaymentInstrument="";
	
	@SerializedName("termsAndConditionsAssetId")
	private String termsAndConditionsAssetId="";

	@SerializedName("termsAndConditionsAcceptedTimestamp")
	private String termsAndConditionsAcceptedTimestamp="";

	@SerializedName("responseHost")
	private String responseHost="";

	/**
	 * Null until set; a default Gson leaves a null receipt out of the JSON and writes a set one
	 * field by field.
	 */
	@SerializedName("eligibilityReceipt")
	private EligibilityReceipt eligibilityReceipt;

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getPaymentAppInstanceId() {
		return paymentAppInstanceId;
	}

	public void setPaymentAppInstanceId(String paymentAppInstanceId) {
		this.paymentAppInstanceId = paymentAppInstanceId;
	}

	public String getEncPaymentInstrument() {
		return encPaymentInstrument;
	}

	public void setEncPaymentInstrument(String encPaymentInstrument) {
		this.encPaymentInstrument = encPaymentInstrument;
	}

	public String getTermsAndConditionsAssetId() {
		return termsAndConditionsAssetId;
	}

	public void setTermsAndConditionsAssetId(String termsAndConditionsAssetId) {
		this.termsAndConditionsAssetId = termsAndConditionsAssetId;
	}

	public String getTermsAndConditionsAcceptedTimestamp() {
		return termsAndConditionsAcceptedTimestamp;
	}

	public void setTermsAndConditionsAcceptedTimestamp(String termsAndConditionsAcceptedTimestamp) {
		this.termsAndConditionsAcceptedTimestamp = termsAndConditionsAcceptedTimestamp;
	}

	public String getResponseHost() {
		return responseHost;
	}

	public void setResponseHost(String responseHost) {
		this.responseHost = responseHost;
	}

	public EligibilityReceipt getEligibilityReceipt() {
		return eligibilityReceipt;
	}

	public void setEligibilityReceipt(EligibilityReceipt eligibilityReceipt) {
		this.eligibilityReceipt = eligibilityReceipt;
	}

}
