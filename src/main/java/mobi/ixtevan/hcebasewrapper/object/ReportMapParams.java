package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

/**
 * A device report that could not be sent, kept (as a Gson list in each back end's preferences) so
 * that it can be sent again later.
 */
public class ReportMapParams {

    @SerializedName("type")
    private String type;
    @SerializedName("body")
    private String body;

    public ReportMapParams(String type, String body) {
        this.type = type;
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }
}
