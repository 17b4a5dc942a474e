/*
 * Holds a certificate, an exponent, a remainder and an expiration date that Gson maps to and from
 * JSON. Each field is bound to the key named in its SerializedName annotation. Callers read and
 * write the fields only through plain getters and setters, which do no checks and derive no
 * values.
 */
package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;

public class TokenBinPubKeyCert {
    @SerializedName("certificate")
    @NullValueValidate
    private String certificate;
    @SerializedName("exponent")
    @NullValueValidate
    private String exponent;
    /**
     * Unlike the other three fields, remainder is not marked with NullValueValidate, so any
     * handling keyed on that annotation skips it.
     */
    @SerializedName(value = "remainder")
    private String remainder;
    /**
     * Gson's default mapping reads expirationDate as a nested JSON object of type ExpirationDate,
     * not as a string.
     */
    @SerializedName("expirationDate")
    @NullValueValidate
    private ExpirationDate expirationDate;

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public String getRemainder() {
        return remainder;
    }

    public void setRemainder(String remainder) {
        this.remainder = remainder;
    }

    public ExpirationDate getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(ExpirationDate expirationDate) {
        this.expirationDate = expirationDate;
    }
}
