/*
 * Payment account model that combines Gson key mappings with two other annotations. minidev's
 * JsonIgnore sits on the id, account number, status, tokenizable and account reference fields, and
 * NullValueValidate from hcebasewrapper sits on the expiration date and last four digits. Gson
 * does not read JsonIgnore, so Gson still maps those fields by their SerializedName keys. Only a
 * serializer that honors the annotation skips them.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.enrollpan;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ExpirationDate;

import net.minidev.json.annotate.JsonIgnore;

public class PaymentInstrument {

    @SerializedName("id")
    @JsonIgnore
    private String id;

    @SerializedName("accountNumber")
    @JsonIgnore
    private String accountNumber;

    /**
     * Has a setter but no getter here; Gson reads the field directly, so its value is still
     * serialized.
     */
    @SerializedName("encPaymentInstrument")
    private String encPaymentInstrument;

    /**
     * Nested ExpirationDate object from hcebasewrapper, tagged for null-value checking by code
     * that reads NullValueValidate.
     */
    @SerializedName("expirationDate")
    @NullValueValidate
    private ExpirationDate expirationDate;

    @SerializedName("last4")
    @NullValueValidate
    private String last4;

    @SerializedName("accountStatus")
    @JsonIgnore
    private String accountStatus;

    /**
     * Held as a string rather than a boolean, so the JSON text is kept exactly as received.
     */
    @SerializedName("isTokenizable")
    @JsonIgnore
    private String isTokenizable;

    @SerializedName("paymentAccountReference")
    @JsonIgnore
    private String paymentAccountReference;

    public PaymentInstrument() {
        // Starts as an empty string rather than null, so Gson writes the key for a fresh instance
        // instead of dropping it as it does for null fields by default.
        this.encPaymentInstrument = "";
    }

    /**
     * @return The id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return The accountNumber
     */
    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * @param accountNumber The accountNumber
     */
    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /**
     * @return The expirationDate
     */
    public ExpirationDate getExpirationDate() {
        return expirationDate;
    }

    /**
     * @param expirationDate The expirationDate
     */
    public void setExpirationDate(ExpirationDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * @return The last4
     */
    public String getLast4() {
        return last4;
    }

    /**
     * @param last4 The last4
     */
    public void setLast4(String last4) {
        this.last4 = last4;
    }

    /**
     * @return The accountStatus
     */
    public String getAccountStatus() {
        return accountStatus;
    }

    /**
     * @param accountStatus The accountStatus
     */
    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    /**
     * @return The isTokenizable
     */
    public String getIsTokenizable() {
        return isTokenizable;
    }

    /**
     * @param isTokenizable The isTokenizable
     */
    public void setIsTokenizable(String isTokenizable) {
        this.isTokenizable = isTokenizable;
    }

    /**
     * @return The paymentAccountReference
     */
    public String getPaymentAccountReference() {
        return paymentAccountReference;
    }

    /**
     * @param paymentAccountReference The paymentAccountReference
     */
    public void setPaymentAccountReference(String paymentAccountReference) {
        this.paymentAccountReference = paymentAccountReference;
    }

    /**
     * Replaces the empty-string default; passing null makes Gson omit the key under its default
     * settings.
     */
    public void setEncPaymentInstrument(String encPaymentInstrument) {
        this.encPaymentInstrument = encPaymentInstrument;
    }
}
