package mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken;

import com.google.gson.annotations.SerializedName;

/**
 * The accepted terms and conditions sent with a provision request; date is in epoch seconds.
 */
public class TermsAndConditions {

    @SerializedName("id")
    private String id;

    @SerializedName("date")
    private String date;

    public void setId(String id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
