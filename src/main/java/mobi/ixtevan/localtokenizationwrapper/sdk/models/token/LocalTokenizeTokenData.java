/*
 * Flat Gson-mapped summary of one token: reference ID, last four digits of the PAN and of the
 * token, and status as text. The no-argument constructor leaves every field null for Gson or the
 * setters to fill; the four-argument one sets all of them at once.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.token;

import com.google.gson.annotations.SerializedName;

public class LocalTokenizeTokenData {
    @SerializedName("tokenReferenceID")
    private String tokenReferenceID;

    @SerializedName("panlast4")
    private String panlast4;

    @SerializedName("tokenLast4")
    private String tokenLast4;

    /**
     * Kept as text rather than TokenStatus; TokenStatus.getTokenStatus turns "ACTIVE" or "RESUME"
     * into ACTIVE and any unknown text into NOT_FOUND.
     */
    @SerializedName("tokenStatus")
    private String tokenStatus;

    public LocalTokenizeTokenData() {
    }

    /**
     * Arguments go reference ID, PAN last four, token last four, status; all four are Strings, so
     * swapping two still compiles.
     */
    public LocalTokenizeTokenData(String tokenReferenceID, String panlast4, String tokenLast4, String tokenStatus) {
        this.tokenReferenceID = tokenReferenceID;
        this.panlast4 = panlast4;
        this.tokenLast4 = tokenLast4;
        this.tokenStatus = tokenStatus;
    }

    public String getTokenReferenceID() {
        return tokenReferenceID;
    }

    public void setTokenReferenceID(String tokenReferenceID) {
        this.tokenReferenceID = tokenReferenceID;
    }

    public String getPanlast4() {
        return panlast4;
    }

    public void setPanlast4(String panlast4) {
        this.panlast4 = panlast4;
    }

    public String getTokenLast4() {
        return tokenLast4;
    }

    public void setTokenLast4(String tokenLast4) {
        this.tokenLast4 = tokenLast4;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }
}
