/*
 * Gson-mapped holder for ten string fields, each bound through @SerializedName to a JSON key of
 * the same name, with one getter and one setter per field. Every field starts null and stays null
 * when its key is missing from the JSON. Setters accept any value, including null, and nothing is
 * checked or derived. There is no explicit constructor, so the default one is used both by Gson
 * and by callers.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.SerializedName;

/**
 * Device Perso Data Object
 */
public class DevicePersoData {

    @SerializedName("deviceId")
    private String deviceId;
    @SerializedName("walletAccountId")
    private String walletAccountId;
    @SerializedName("deviceSalt")
    private String deviceSalt;
    /**
     * Values are stored as Strings exactly as received; any decoding is left to callers.
     */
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
    /**
     * Both certificates are kept as opaque strings and are not parsed here.
     */
    @SerializedName("signCert")
    private String signCert;
    @SerializedName("encCert")
    private String encCert;

    /**
     * Getters return the stored reference as is.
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
