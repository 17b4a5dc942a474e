/*
 * Gson-mapped payment instrument details for a tokenized card: expiry month and year, last four
 * PAN digits, a PAN reference ID and a payment account reference. Every value is a plain string
 * exposed through a getter and setter, and none is checked or converted here.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

public class LocalPaymentInstrument {
    /**
     * Expiry values are strings, so a JSON value such as "05" keeps its leading zero and no range
     * check is applied.
     */
    @SerializedName("expiryMonth")
    private String expiryMonth;
    @SerializedName("expiryYear")
    private String expiryYear;
    /**
     * The JSON key is "panlast4" in lower case, the same key LocalTokenizeTokenData uses.
     */
    @SerializedName("panlast4")
    private String panlast4;

    @SerializedName("panReferenceID")
    private String panReferenceID;

    /**
     * These accessors sit above their field; Gson maps the field by its annotation key, so this
     * placement has no effect on the JSON.
     */
    public String getPaymentAccountReference() {
        return paymentAccountReference;
    }

    public void setPaymentAccountReference(String paymentAccountReference) {
        this.paymentAccountReference = paymentAccountReference;
    }

    @SerializedName("paymentAccountReference")
    private String paymentAccountReference;

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public String getPanlast4() {
        return panlast4;
    }

    public void setPanlast4(String panlast4) {
        this.panlast4 = panlast4;
    }

    public String getPanReferenceID() {
        return panReferenceID;
    }

    public void setPanReferenceID(String panReferenceID) {
        this.panReferenceID = panReferenceID;
    }

}
