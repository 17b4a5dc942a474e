package mobi.ixtevan.mdeswrapper.mpsdk.mdes;

/**
 * Builds the wallet's requests to the remote-management registration service.
 */
public class WalletService {

    /**
     * Any argument may be null; it is then left out of the request.
     */
    public ManagementAPIRegisterRequest buildRegisterRequest(String gcmRegistrationId, String paymentAppProviderId,
                                                             String paymentAppInstanceId, String publicKeyFingerprint,
                                                             String rgk, String deviceFingerprint, String newMobilePin) {
        ManagementAPIRegisterRequest.RnsInfo rnsInfo = gcmRegistrationId != null
                ? new ManagementAPIRegisterRequest.RnsInfo(gcmRegistrationId) : null;
        return new ManagementAPIRegisterRequest(paymentAppProviderId, paymentAppInstanceId, rnsInfo,
                publicKeyFingerprint, rgk, deviceFingerprint, newMobilePin);
    }
}
