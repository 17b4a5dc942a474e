/*
 * Gson-mapped holder for a single encryptionScheme string, bound to the JSON key of the same name.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.SerializedName;

/**
 * Channel Info Object
 */
public class ChannelInfo {

    @SerializedName("encryptionScheme")
    private String encryptionScheme;

    /**
     * The no-arg constructor lets Gson create the object before it fills the field.
     */
    public ChannelInfo(){}

    public ChannelInfo(String encryptionScheme) {
        this.encryptionScheme = encryptionScheme;
    }

    public String getEncryptionScheme() {
        return encryptionScheme;
    }
    public void setEncryptionScheme(String encryptionScheme) {
        this.encryptionScheme = encryptionScheme;
    }

}
