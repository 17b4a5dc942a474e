package mobi.ixtevan.mdeswrapper.sdk.object;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the mediaContents array in the back end's answers: the terms and conditions text
 * or the card art, Base64 encoded.
 */
public class MediaContents {

    @SerializedName("data")
    private String data;

    public String getData() {
        return data;
    }
}
