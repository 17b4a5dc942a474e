package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fixed serialVersionUID keeps previously serialized instances readable after compatible field
 * changes. Changing the value makes them unreadable.
 */
public class CardDatum implements Serializable {

    private static final long serialVersionUID = -944335712588692880L;
    @SerializedName("guid")
    private String guid;
    @SerializedName("contentType")
    private String contentType;
    @SerializedName("content")
    private List<Content> content = new ArrayList<Content>();
    @SerializedName(value = "additionalProperties")
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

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
        // Returns the internal map itself, so edits made through it change this object.
        return this.additionalProperties;
    }

    /**
     * @param name  The property name
     * @param value The property value
     */
    public void setAdditionalProperty(String name, Object value) {
        // A repeated name replaces the earlier value.
        this.additionalProperties.put(name, value);
    }

}
