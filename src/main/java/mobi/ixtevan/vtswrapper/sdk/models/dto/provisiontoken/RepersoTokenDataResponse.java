/*
 * Models a response that names a provisioned token ID, with an optional payment instrument and
 * token details, and each field is bound by Gson to the JSON key given in its SerializedName.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrollpan.PaymentInstrument;

public class RepersoTokenDataResponse {

    /**
     * Only this field in the class carries NullValueValidate, and the Java field name keeps its
     * lowercase v, so its accessors read getvProvisionedTokenID and setvProvisionedTokenID.
     */
    @SerializedName("vProvisionedTokenID")
    @NullValueValidate
    private String vProvisionedTokenID;

    @SerializedName("paymentInstrument")
    private PaymentInstrument paymentInstrument;

    /**
     * Uses the same TokenInfo type that ReplenishResponse carries.
     */
    @SerializedName("tokenInfo")
    private TokenInfo tokenInfo;

    public String getvProvisionedTokenID() {
        return vProvisionedTokenID;
    }

    public void setvProvisionedTokenID(String vProvisionedTokenID) {
        this.vProvisionedTokenID = vProvisionedTokenID;
    }

    public PaymentInstrument getPaymentInstrument() {
        return paymentInstrument;
    }

    public void setPaymentInstrument(PaymentInstrument paymentInstrument) {
        this.paymentInstrument = paymentInstrument;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }
}
