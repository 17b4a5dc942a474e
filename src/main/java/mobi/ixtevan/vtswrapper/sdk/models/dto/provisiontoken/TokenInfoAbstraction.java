package mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ExpirationDate;

/**
 * The token fields of TokenInfo that the server sends in the provision, status and
 * re-personalisation answers. Gson reads these private fields for TokenInfo too.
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
