/*
 * Gson serialises this holder into the Enroll PAN request body. Each setter fills one field under
 * its annotated JSON name. Fields that are never set stay null, and Gson leaves null fields out by
 * default.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.enrollpan;

import com.google.gson.annotations.SerializedName;

/**
 * Payload of the Enroll PAN request (TokenUtil.getEnrollPanPayload).
 */
public class EnrollPanRequest {

    @SerializedName("clientAppID")
    private String clientAppID;

    @SerializedName("clientWalletAccountID")
    private String clientWalletAccountID;

    @SerializedName("panSource")
    private String panSource;

    @SerializedName("consumerEntryMode")
    private String consumerEntryMode;

    @SerializedName("locale")
    private String locale;

    /**
     * The card details go in as one nested object under "paymentInstrument", not as top-level
     * fields.
     */
    @SerializedName("paymentInstrument")
    private PaymentInstrument paymentInstrument;

    public void setClientAppID(String clientAppID) {
        this.clientAppID = clientAppID;
    }

    public void setClientWalletAccountID(String clientWalletAccountID) {
        this.clientWalletAccountID = clientWalletAccountID;
    }

    public void setPanSource(String panSource) {
        this.panSource = panSource;
    }

    public void setConsumerEntryMode(String consumerEntryMode) {
        this.consumerEntryMode = consumerEntryMode;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setPaymentInstrument(PaymentInstrument paymentInstrument) {
        this.paymentInstrument = paymentInstrument;
    }
}
