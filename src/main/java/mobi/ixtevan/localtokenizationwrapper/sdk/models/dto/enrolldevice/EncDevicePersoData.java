package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.SerializedName;

/**
 * The "encDeviceData" object of the local enrolment answer: the device encryption key the server
 * made for this device, as its certificate and its private exponent encrypted to the perso data
 * public key the device sent (DeviceUtil.saveDevicePersoData rebuilds the key from both).
 */
public class EncDevicePersoData {
    /**
     * Base64 of the DER X.509 certificate of the device encryption key.
     */
    @SerializedName("encCert")
    private String encCert;

    /**
     * Compact JWE to the perso data public key; its JSON payload holds "enc_expo_hex", the private
     * exponent in hex.
     */
    @SerializedName("encExpo")
    private String encExpo;

    public String getEncCert() {
        return encCert;
    }

    public String getEncExpo() {
        return encExpo;
    }
}
