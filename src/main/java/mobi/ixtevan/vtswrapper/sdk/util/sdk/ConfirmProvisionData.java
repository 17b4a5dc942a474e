/*
 * Gson model for a confirm-provision request body holding the PAN's last four digits, the token's
 * last four digits and a status string, each written under the JSON name in its annotation.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Class to modify the confirm provision request
 */

public class ConfirmProvisionData {

    @SerializedName("panLast4")
    private String panLast4;

    @SerializedName("tokenLast4")
    private String tokenLast4;

    @SerializedName("status")
    private String status;


    public ConfirmProvisionData(String panLast4, String tokenLast4, String status) {
        this.panLast4 = panLast4;
        this.tokenLast4 = tokenLast4;
        this.status = status;
    }

    /**
     * Accessors are package-private, so only code in this package can read or change the fields
     * after construction.
     */
    String getPanLast4() {
        return panLast4;
    }

    void setPanLast4(String panLast4) {
        this.panLast4 = panLast4;
    }

    String getTokenLast4() {
        return tokenLast4;
    }

    void setTokenLast4(String tokenLast4) {
        this.tokenLast4 = tokenLast4;
    }

    String getStatus() {
        return status;
    }

    void setStatus(String status) {
        this.status = status;
    }
}
