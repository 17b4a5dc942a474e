package mobi.ixtevan.mdeswrapper.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CustomEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RegistrationRequestParameters;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.utils.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.listener.EnrollDeviceListener;
import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.mdeswrapper.BuildConfig;
import mobi.ixtevan.mdeswrapper.mpsdk.listener.pin.NewPinDataProvider;
import mobi.ixtevan.mdeswrapper.mpsdk.mdes.ManagementAPIRegisterRequest;
import mobi.ixtevan.mdeswrapper.mpsdk.mdes.MobileKeys;
import mobi.ixtevan.mdeswrapper.mpsdk.mdes.WalletService;

import org.json.JSONObject;

/**
 * Enrolls this device with the wallet back end and registers it for remote management:
 * mc/signup gives the payment app instance and provider ids, mc/pkCertificate the back end's key
 * (kept for JWE and used to send the SDK's random generated key), mc/register the mobile keys and
 * the remote-management URL, which are handed to the SDK.
 */
class EnrollDeviceUtil {

    /**
     * Every outcome is reported through the listener; with no listener nothing is done. The
     * mobile PIN registered is the given pin, or the one generated at initialize when it is empty.
     */
    static void enrollMasterCardDevice(final Context context, final String pin, final EnrollDeviceListener listener) {
        if (listener == null) {
            return;
        }
        if (context == null) {
            listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_NULL_PARAMETER));
            return;
        }
        if (!CommonUtils.IsOnline(context)) {
            listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }
        NetworkRequest.get().signUp(context, new EnrollStep(listener) {
            @Override
            void next(JSONObject response) {
                DataManager.get().setPaymentAppInstanceID(context, response.optString("paymentAppInstanceId"));
                DataManager.get().setPaymentAppProviderID(context, response.optString("paymentAppProviderId"));
                NetworkRequest.get().getCertificate(context, new EnrollStep(listener) {
                    @Override
                    void next(JSONObject response) throws Exception {
                        register(context, pin, response.optString("certificate"), listener);
                    }
                });
            }
        });
    }

    /**
     * Builds the SDK's registration request with the back end's key and posts it to mc/register.
     */
    private static void register(final Context context, String pin, String certificate, final EnrollDeviceListener listener) throws Exception {
        final Mcbp mcbp = DataManager.get().getMcbp();
        if (mcbp == null) {
            listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_SDK_NOT_INITIALIZED));
            return;
        }
        X509Certificate backendCertificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(certificate, Base64.DEFAULT)));
        byte[] publicKey = backendCertificate.getPublicKey().getEncoded();
        DataManager.get().setBackendPublicKey(context, Base64.encodeToString(publicKey, Base64.NO_WRAP));

        byte[] deviceFingerprint = MessageDigest.getInstance("SHA-256").digest((Build.MANUFACTURER + Build.MODEL
                + DataManager.get().getUniqueDeviceId(context)).getBytes(StandardCharsets.UTF_8));
        DataManager.get().setDeviceFingerprint(context, encryptForWallet(mcbp, deviceFingerprint));

        String mobilePin = (pin == null || pin.isEmpty()) ? DataEncryption.decryptMasterCardMobilePIN(context) : pin;
        RegistrationRequestParameters registrationData = mcbp.getMpaManagementHelper().getRegistrationRequestData(publicKey,
                new NewPinDataProvider(encryptForWallet(mcbp, mobilePin.getBytes())));

        ManagementAPIRegisterRequest request = new WalletService().buildRegisterRequest(
                DataManager.get().getMastercardPushToken(context),
                DataManager.get().getPaymentAppProviderID(context),
                DataManager.get().getPaymentAppInstanceID(context),
                Utils.fromByteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(publicKey)),
                Utils.fromByteArrayToHexString(registrationData.getRandomGeneratedKey().getEncryptedData()),
                Utils.fromByteArrayToHexString(deviceFingerprint),
                Utils.fromByteArrayToHexString(registrationData.getNewMobilePin().getEncryptedData()));
        NetworkRequest.get().register(context, new Gson().toJson(request, ManagementAPIRegisterRequest.class), new EnrollStep(listener) {
            @Override
            void next(JSONObject response) throws Exception {
                final String mobileKeysetId = response.optString("mobileKeysetId");
                final MobileKeys mobileKeys = new Gson().fromJson(response.optJSONObject("mobileKeys").toString(), MobileKeys.class);
                mcbp.getMpaManagementHelper().setRegistrationResponseData(new RgkEncryptedMobileKeys() {
                    @Override
                    public String getKeySetId() {
                        return mobileKeysetId;
                    }

                    @Override
                    public RgkEncryptedData getEncryptedTransportKey() {
                        return new RgkEncryptedData(mobileKeys.getTransportKey());
                    }

                    @Override
                    public RgkEncryptedData getEncryptedMacKey() {
                        return new RgkEncryptedData(mobileKeys.getMacKey());
                    }

                    @Override
                    public RgkEncryptedData getEncryptedDek() {
                        return new RgkEncryptedData(mobileKeys.getDataEncryptionKey());
                    }
                }, response.optString("remoteManagementUrl"));
                listener.onEnrollDeviceSuccess();
            }
        });
    }

    /**
     * Wraps clear data the way PaymentUtil wraps the PIN, then has the SDK encrypt it with the
     * wallet data key.
     */
    private static WalletDekEncryptedData encryptForWallet(Mcbp mcbp, byte[] data) {
        CustomEncryptedData customEncryptedData = new CustomEncryptedData(MdesGeneralUtils.encryptData(data,
                Utils.fromByteArrayToHexString(BuildConfig.SHARED_KEY)));
        return mcbp.getWalletSecurityServices().getWalletCryptoApi().encryptWalletData(customEncryptedData);
    }

    /**
     * One enrollment request: success goes on to the next step, and a failure of the request or of
     * the step ends the enrollment with ERROR_ENROLL_DEVICE.
     */
    private abstract static class EnrollStep implements NetworkListener {
        private final EnrollDeviceListener listener;

        EnrollStep(EnrollDeviceListener listener) {
            this.listener = listener;
        }

        abstract void next(JSONObject response) throws Exception;

        /**
         * The next step runs once the request that answered is fully handled: the shared
         * NetworkRequest clears its request fields only after this callback returns.
         */
        @Override
        public void onSuccess(final JSONObject response) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        next(response);
                    } catch (Exception e) {
                        MdesGeneralUtils.reportToMap(MdesWrapper.mContext, "exception", CommonUtils.getStackTrace(e));
                        listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_ENROLL_DEVICE));
                    }
                }
            });
        }

        @Override
        public void onFailure(HceError hceError) {
            listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_ENROLL_DEVICE));
        }

        @Override
        public void handleException(String exception) {
            listener.handleException(exception);
        }
    }
}
