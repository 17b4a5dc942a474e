/*
 * Models one card data entry with a guid, a content type and a list of Content items, filled
 * either by Gson through the annotated fields or by hand from org.json objects. parseItems turns a
 * JSONArray into CardDatum objects, and each constructor hands its nested content array to
 * Content.parseItems, so the two classes parse two levels deep.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.enrollpan;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardDatum {

    @SerializedName("guid")
    private String guid;
    @SerializedName("contentType")
    private String contentType;
    @SerializedName("content")
    private List<Content> content = new ArrayList<Content>();
    @SerializedName("additionalProperties")
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public CardDatum() {

    }

    /**
     * Fills only guid, contentType and content; additionalProperties stays the empty map from its
     * initializer.
     */
    public CardDatum(JSONObject jsonObject) {
        // optString turns a missing key into an empty string rather than null.
        this.guid = jsonObject.optString("guid");
        this.contentType = jsonObject.optString("contentType");
        // A missing content key gives a null array, which Content.parseItems turns into an empty
        // list.
        this.content = Content.parseItems(jsonObject.optJSONArray("content"));
    }

    /**
     * @return The guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * @param guid The guid
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * @return The contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @param contentType The contentType
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return The content
     */
    public List<Content> getContent() {
        return content;
    }

    /**
     * @param content The content
     */
    public void setContent(List<Content> content) {
        this.content = content;
    }

    /**
     * @return The additionalProperties
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Adds the entry, or replaces the value already stored under the same name.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public static ArrayList<CardDatum> parseItems(JSONArray jsonArr) {
        ArrayList<CardDatum> items = new ArrayList<CardDatum>();
        // Any failure ends the loop and returns what was parsed so far; for example [obj, obj, 5]
        // yields two items because getJSONObject throws on the number, and a null array yields an
        // empty list.
        try {
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                CardDatum item = new CardDatum(jsonObj);
                items.add(item);
            }
        } catch (Exception e) {
        }
        return items;
    }
}
