/*
 * Gson fills this from the provision answer, and the class only reads values out. The token is
 * kept under vProvisionedTokenID. Expiry and last digits are taken from paymentInstrument or
 * tokenInfo, and any of them is null when absent from the JSON.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ODAData;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrollpan.PaymentInstrument;

/**
 * The "response" object of the Provision Token call, read by TokenUtil.processProvisionResponse.
 */
public class ProvisionResponse {

    @SerializedName("vProvisionedTokenID")
    private String vProvisionedTokenID;

    @SerializedName("paymentInstrument")
    private PaymentInstrument paymentInstrument;

    @SerializedName("tokenInfo")
    private TokenInfo tokenInfo;

    /**
     * The field name matches the JSON key, which is why its getter is getODAData.
     */
    @SerializedName("ODAData")
    private ODAData ODAData;

    public String getvProvisionedTokenID() {
        return vProvisionedTokenID;
    }

    public PaymentInstrument getPaymentInstrument() {
        return paymentInstrument;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public ODAData getODAData() {
        return ODAData;
    }
}
