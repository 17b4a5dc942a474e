package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ExpirationDate;

/**
 * The token fields shared by the tokenize and replenish answers. Gson reads and writes these
 * private fields for TokenInfo too, under the keys below.
 */
public abstract class TokenInfoAbstraction {
    @SerializedName("tokenReferenceID")
    private String tokenReferenceID;

    @SerializedName("last4")
    private String last4;

    /**
     * Text as the server sends it, e.g. "ACTIVE".
     */
    @SerializedName("tokenStatus")
    private String tokenStatus;

    @SerializedName("expirationDate")
    private ExpirationDate expirationDate;

    @SerializedName("tokenRequestorID")
    private String tokenRequestorID;

    public String getTokenReferenceID() {
        return tokenReferenceID;
    }

    public String getLast4() {
        return last4;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    public ExpirationDate getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(ExpirationDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getTokenRequestorID() {
        return tokenRequestorID;
    }
}
