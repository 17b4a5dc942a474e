/*
 * Gson-mapped result of a tokenize call: token reference ID, a result status string, the TokenInfo
 * payload, payment instrument details and a list of StepUpRequest verification methods. It shares
 * the TokenInfo and LocalPaymentInstrument types with LocalTokenDetails but has no token value
 * field, and no field is checked or converted here.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.token;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize.LocalPaymentInstrument;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize.TokenInfo;

public class LocalTokenizeResponse {
    @SerializedName("tokenReferenceID")
    private String tokenReferenceID;

    public String getTokenReferenceID() {
        return tokenReferenceID;
    }

    public void setTokenReferenceID(String tokenReferenceID) {
        this.tokenReferenceID = tokenReferenceID;
    }


    /**
     * Held as raw text with no mapping or check in this class.
     */
    @SerializedName("resultStatus")
    private String resultStatus;

    public String getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    @SerializedName("tokenInfo")
    private TokenInfo tokenInfo;

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }


    @SerializedName("paymentInstrument")
    private LocalPaymentInstrument paymentInstrument;


    public LocalPaymentInstrument getPaymentInstrument() {
        return paymentInstrument;
    }

    public void setPaymentInstrument(LocalPaymentInstrument paymentInstrument) {
        this.paymentInstrument = paymentInstrument;
    }


    /**
     * Null when the JSON has no "verificationMethods", because no default list is created here,
     * unlike ReplenishRequest.getTvls.
     */
    @SerializedName("verificationMethods")
    private List<StepUpRequest> verificationMethods;

    public List<StepUpRequest> getVerificationMethods() {
        return verificationMethods;
    }

    public void setVerificationMethods(List<StepUpRequest> verificationMethods) {
        this.verificationMethods = verificationMethods;
    }
}
