package mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.SerializedName;

/**
 * The "encDevicePersoData" object of the Enroll Device response: the device encryption and
 * signing keys the server made for this device, each as its certificate (Base64 DER X.509) and
 * its private exponent. The exponents come as a JWS, signed with the server's signature key,
 * whose payload is a compact JWE to the perso data public key holding "enc_expo_hex" or
 * "sign_expo_hex" (DeviceUtil rebuilds the keys from both).
 */
public class EncDevicePersoData {

    @SerializedName("encCert")
    private String encCert;

    @SerializedName("encExpo")
    private String encExpo;

    @SerializedName("signCert")
    private String signCert;

    @SerializedName("signExpo")
    private String signExpo;

    public String getEncCert() {
        return encCert;
    }

    public String getEncExpo() {
        return encExpo;
    }

    public String getSignCert() {
        return signCert;
    }

    public String getSignExpo() {
        return signExpo;
    }
}
