/*
 * Gson model for a provisioned Visa token's data. The token is identified either by a Parcelable
 * token key or by a string token reference ID, depending on which constructor is used, and the
 * other identifier stays null. Every constructor sets the expiry month and year, while the last
 * four digits of the PAN and token are set only by the five-argument constructors. Setters exist
 * for all six fields, so both identifiers can end up set.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the data of a provisioned token
 */

public class ProvisionTokenData {

    @SerializedName("tokenKey")
    private Parcelable tokenKey;

    @SerializedName("tokenReferenceID")
    private String tokenReferenceID;

    @SerializedName("expiryMonth")
    private String expiryMonth;

    @SerializedName("expiryYear")
    private String expiryYear;

    /**
     * The JSON name is all lower case, panlast4, unlike tokenLast4; the accessors getpanlast4 and
     * setpanlast4 use the same spelling.
     */
    @SerializedName("panlast4")
    private String panlast4;

    @SerializedName("tokenLast4")
    private String tokenLast4;


    /**
     * The overloads differ only in the type of the first parameter, so passing a bare null literal
     * matches both the Parcelable and String forms and will not compile without a cast.
     */
    public ProvisionTokenData(Parcelable tokenKey, String expiryMonth, String expiryYear) {
        this.tokenKey = tokenKey;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
    }

    public ProvisionTokenData(String tokenReferenceID, String expiryMonth, String expiryYear) {
        this.tokenReferenceID = tokenReferenceID;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
    }

    /**
     * Same choice between the Parcelable key and the string reference as above, with the last-four
     * fields added.
     */
    public ProvisionTokenData(Parcelable tokenKey, String expiryMonth, String expiryYear, String panlast4, String tokenLast4) {
        this.tokenKey = tokenKey;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.panlast4 = panlast4;
        this.tokenLast4 = tokenLast4;
    }

    public ProvisionTokenData(String tokenReferenceID, String expiryMonth, String expiryYear, String panlast4, String tokenLast4) {
        this.tokenReferenceID = tokenReferenceID;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.panlast4 = panlast4;
        this.tokenLast4 = tokenLast4;
    }

    public Parcelable getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(Parcelable tokenKey) {
        this.tokenKey = tokenKey;
    }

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

    public String getpanlast4() {
        return panlast4;
    }

    public void setpanlast4(String panlast4) {
        this.panlast4 = panlast4;
    }

    public String getTokenLast4() {
        return tokenLast4;
    }

    public void setTokenLast4(String tokenLast4) {
        this.tokenLast4 = tokenLast4;
    }

    public String getTokenReferenceID() {
        return tokenReferenceID;
    }

    public void setTokenReferenceID(String tokenReferenceID) {
        this.tokenReferenceID = tokenReferenceID;
    }
}
