package mobi.ixtevan.mdeswrapper.mpsdk.mdes;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the registration of this payment app instance for remote management (mc/register), and
 * of the push token update (mc/updateRnsInfo). Fields left null are not written.
 */
public class ManagementAPIRegisterRequest {

    @SerializedName("paymentAppProviderId")
    private String paymentAppProviderId;

    @SerializedName("paymentAppInstanceId")
    private String paymentAppInstanceId;

    /**
     * Where the remote-management pushes go (the network sender's push token).
     */
    @SerializedName("rnsInfo")
    private RnsInfo rnsInfo;

    /**
     * Hex SHA-256 of the public key the RGK was encrypted with.
     */
    @SerializedName("publicKeyFingerprint")
    private String publicKeyFingerprint;

    /**
     * Hex of the random generated key, encrypted with that public key.
     */
    @SerializedName("rgk")
    private String rgk;

    @SerializedName("deviceFingerprint")
    private String deviceFingerprint;

    /**
     * Hex of the mobile PIN block, encrypted with the RGK.
     */
    @SerializedName("newMobilePin")
    private String newMobilePin;

    ManagementAPIRegisterRequest(String paymentAppProviderId, String paymentAppInstanceId, RnsInfo rnsInfo,
                                 String publicKeyFingerprint, String rgk, String deviceFingerprint, String newMobilePin) {
        this.paymentAppProviderId = paymentAppProviderId;
        this.paymentAppInstanceId = paymentAppInstanceId;
        this.rnsInfo = rnsInfo;
        this.publicKeyFingerprint = publicKeyFingerprint;
        this.rgk = rgk;
        this.deviceFingerprint = deviceFingerprint;
        this.newMobilePin = newMobilePin;
    }

    static class RnsInfo {
        @SerializedName("gcmRegistrationId")
        private String gcmRegistrationId;

        RnsInfo(String gcmRegistrationId) {
            this.gcmRegistrationId = gcmRegistrationId;
        }
    }
}
