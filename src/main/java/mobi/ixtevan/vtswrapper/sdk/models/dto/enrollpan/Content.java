/*
 * Models one content item described by a MIME type, a width and a height, all kept as strings. It
 * is built either by Gson or from an org.json object. parseItems maps a JSONArray element by
 * element into Content objects, and CardDatum uses it for its nested content arrays.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.enrollpan;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Content {

    @SerializedName("mimeType")
    private String mimeType;
    @SerializedName("width")
    private String width;
    @SerializedName("height")
    private String height;
    @SerializedName("additionalProperties")
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Content() {
    }

    public Content(JSONObject jsonObject) {
        // A null object yields a Content with all three fields null, whereas a present object that
        // lacks a key yields an empty string for that key.
        if (jsonObject == null) {
            return;
        }
        this.mimeType = jsonObject.optString("mimeType");
        // optString also converts numbers, so a JSON width of 120 is stored as the string "120".
        this.width = jsonObject.optString("width");
        this.height = jsonObject.optString("height");
    }

    /**
     * @return The mimeType
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @param mimeType The mimeType
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @return The width
     */
    public String getWidth() {
        return width;
    }

    /**
     * @param width The width
     */
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * @return The height
     */
    public String getHeight() {
        return height;
    }

    /**
     * @param height The height
     */
    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * @return The additionalProperties
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Adds the entry, or overwrites an earlier value with the same name.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public static ArrayList<Content> parseItems(JSONArray jsonArr) {
        ArrayList<Content> items = new ArrayList<Content>();
        // A null array throws on length() and a non-object element throws in getJSONObject; either
        // way the exception is swallowed and the items parsed before it are returned.
        try {
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                Content item = new Content(jsonObj);
                items.add(item);
            }
        } catch (Exception e) {
        }
        return items;
    }
}
