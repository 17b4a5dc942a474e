/*
 * Gson-mapped certificate entry holding three strings, each bound to a JSON key of the same name.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.SerializedName;

/**
 * Device Cert Object
 */
public class DeviceCert {

    @SerializedName("certFormat")
    private String certFormat;
    @SerializedName("certUsage")
    private String certUsage;
    @SerializedName("certValue")
    private String certValue;


    /**
     * The no-arg constructor lets Gson create the object; every field stays null until set or
     * deserialized.
     */
    public DeviceCert() {
    }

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
