/*
 * Mutable holder for one encryption scheme string, mapped to the JSON key "encryptionScheme"; the
 * no-argument constructor leaves the scheme null until the setter or a deserializer fills it.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.SerializedName;

public class ChannelInfo {
    @SerializedName("encryptionScheme")
    private String encryptionScheme;

    public ChannelInfo() {
    }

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
