/*
 * Gson request body with four string fields, filled by ProvisionMasterCardRequestsUtil and read
 * back through plain getters and setters.
 */
package mobi.ixtevan.mdeswrapper.sdk.request;

import com.google.gson.annotations.SerializedName;

public class CheckEligibilityRequest{

	/**
	 * Unlike ActivateRequest, no field here has a default, so each stays null until set and a
	 * default Gson leaves unset keys out of the JSON.
	 */
	@SerializedName("cardId")
	private String cardId;

	@SerializedName("paymentAppInstanceId")
	private String paymentAppInstanceId;

	@SerializedName("encPaymentInstrument")
	private String encPaymentInstrument;
	
	@SerializedName("deviceName")
	private String deviceName;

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

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
}
