/*
 * Gson request body carrying four strings under the JSON keys named in its annotations, each read
 * and written only through a plain getter and setter pair.
 */
package mobi.ixtevan.mdeswrapper.sdk.request;

import com.google.gson.annotations.SerializedName;

public class ActivateRequest{

	/**
	 * Every field starts as an empty string rather than null, so a default Gson writes all four
	 * keys even when no setter is called; passing null to a setter makes a default Gson drop that
	 * key.
	 */
	@SerializedName("paymentAppInstanceId")
	private String paymentAppInstanceId="";

	@SerializedName("tokenUniqueReference")
	private String tokenUniqueReference="";

	@SerializedName("authenticationCode")
	private String authenticationCode="";

	@SerializedName("tokenizationAuthenticationValue")
	private String tokenizationAuthenticationValue = "";

	public String getPaymentAppInstanceId() {
		return paymentAppInstanceId;
	}

	public void setPaymentAppInstanceId(String paymentAppInstanceId) {
		this.paymentAppInstanceId = paymentAppInstanceId;
	}

	public String getTokenUniqueReference() {
		return tokenUniqueReference;
	}

	public void setTokenUniqueReference(String tokenUniqueReference) {
		this.tokenUniqueReference = tokenUniqueReference;
	}

	public String getAuthenticationCode() {
		return authenticationCode;
	}

	public void setAuthenticationCode(String authenticationCode) {
		this.authenticationCode = authenticationCode;
	}

	public String getTokenizationAuthenticationValue() {
		return tokenizationAuthenticationValue;
	}

	public void setTokenizationAuthenticationValue(String tokenizationAuthenticationValue) {
		this.tokenizationAuthenticationValue = tokenizationAuthenticationValue;
	}

}
