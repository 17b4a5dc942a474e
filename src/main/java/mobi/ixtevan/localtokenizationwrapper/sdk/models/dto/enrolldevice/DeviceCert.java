/*
 * Mutable record of one certificate as three strings, format, usage and value, each mapped to a
 * JSON key of the same name; nothing is parsed or checked, and the no-argument constructor leaves
 * all three null.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.SerializedName;

public class DeviceCert {
    @SerializedName("certFormat")
    private String certFormat;

    @SerializedName("certUsage")
    private String certUsage;

    @SerializedName("certValue")
    private String certValue;

    public DeviceCert() {
    }

    /**
     * Arguments are taken in format, usage, value order; all three are Strings, so a call that
     * swaps them still compiles.
     */
    public DeviceCert(String certFormat, String certUsage, String certValue) {
        this.certFormat = certFormat;
        this.certUsage = certUsage;
        this.certValue = certValue;
    }

    public String getCertFormat() {
        return certFormat;
    }

    public void setCertFormat(String certFormat) {
        this.certFormat = certFormat;
    }

    public String getCertUsage() {
        return certUsage;
    }

    public void setCertUsage(String certUsage) {
        this.certUsage = certUsage;
    }

    public String getCertValue() {
        return certValue;
    }

    public void setCertValue(String certValue) {
        this.certValue = certValue;
    }
}
