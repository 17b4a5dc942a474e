/*
 * Carries ten string fields for a device, covering identifiers, salts, key material and two
 * certificates, each mapped to a JSON key spelled like the Java field. No constructor is declared,
 * so the implicit no-argument one leaves every field null until a setter or deserializer fills it.
 * Values are kept exactly as given, with no decoding, format checks or copying.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.SerializedName;

public class DevicePersoData {
    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("walletAccountId")
    private String walletAccountId;

    @SerializedName("deviceSalt")
    private String deviceSalt;

    @SerializedName("encExpoHex")
    private String encExpoHex;

    @SerializedName("signExpoHex")
    private String signExpoHex;

    @SerializedName("mapKey")
    private String mapKey;

    @SerializedName("mapSalt")
    private String mapSalt;

    @SerializedName("serverEntropy")
    private String serverEntropy;

    @SerializedName("signCert")
    private String signCert;

    /**
     * Certificate fields stay plain strings, and any decoding is left to whoever reads them.
     */
    @SerializedName("encCert")
    private String encCert;


    /**
     * Each getter returns null for a field that has not been set.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getWalletAccountId() {
        return walletAccountId;
    }

    public void setWalletAccountId(String walletAccountId) {
        this.walletAccountId = walletAccountId;
    }

    public String getDeviceSalt() {
        return deviceSalt;
    }

    public void setDeviceSalt(String deviceSalt) {
        this.deviceSalt = deviceSalt;
    }

    public String getEncExpoHex() {
        return encExpoHex;
    }

    public void setEncExpoHex(String encExpoHex) {
        this.encExpoHex = encExpoHex;
    }

    public String getSignExpoHex() {
        return signExpoHex;
    }

    public void setSignExpoHex(String signExpoHex) {
        this.signExpoHex = signExpoHex;
    }

    public String getMapKey() {
        return mapKey;
    }

    public void setMapKey(String mapKey) {
        this.mapKey = mapKey;
    }

    public String getMapSalt() {
        return mapSalt;
    }

    public void setMapSalt(String mapSalt) {
        this.mapSalt = mapSalt;
    }

    public String getServerEntropy() {
        return serverEntropy;
    }

    public void setServerEntropy(String serverEntropy) {
        this.serverEntropy = serverEntropy;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getEncCert() {
        return encCert;
    }

    public void setEncCert(String encCert) {
        this.encCert = encCert;
    }
}
