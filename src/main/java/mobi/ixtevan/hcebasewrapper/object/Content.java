package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The serialVersionUID is fixed for the same reason as in CardDatum. Changing it breaks reading
 * earlier serialized instances.
 */
public class Content implements Serializable {

    private static final long serialVersionUID = 1388303594238469136L;
    @SerializedName("encodedData")
    private String encodedData;
    @SerializedName("mimeType")
    private String mimeType;
    /**
     * Width and height stay strings as received. Callers parse them and must handle null or
     * non-numeric text.
     */
    @SerializedName("width")
    private String width;
    @SerializedName("height")
    private String height;
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * @return The encodedData
     */
    public String getEncodedData() {
        return encodedData;
    }

    /**
     * @param encodedData The encodedData
     */
    public void setEncodedData(String encodedData) {
        this.encodedData = encodedData;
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
     * @param name  The property name
     * @param value The property value
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
