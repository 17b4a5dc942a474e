package com.sylatix.mpsdk.remotemanagement.orchestrator;

import android.util.Base64;

import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDPushNotification;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDSessionData;
import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Component responsible for processing notifications received from CMS-D.
 */

public class CmsDNotificationHandler {
    private final LogUtils mLogUtils =
        LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);
    private Dependency mDependency;

    /**
     * Constructor.
     */
    public CmsDNotificationHandler(final Dependency dependency) {
        mDependency = dependency;
    }

    /**
     * The processPushedData is responsible for fetching pushed notification data, perform validation
     * and return parsed notification.<br>
     * <ol>
     * <li>Validates the pushedData to avoid empty or null input.</li>
     * <li>Parses the response to get CmsDPushNotification object from the jsonString template</li>
     * <li>Decrypts the notification data</li>
     * <li>Returns parsed session data containing Id, responseHost and cmsDSessionData.</li>
     * </ol>
     * @param pushedData String value representing encrypted data.
     * @return parsed session data.
     * @throws RemoteManagementException RemoteManagementException exception when one of the validation criteria fails.
     * @throws GeneralSecurityException GeneralSecurityException exception when decryption fails.
     */
    public CmsDNotification processNotification(final String pushedData)
            throws RemoteManagementException, GeneralSecurityException {
        // Order matters: input and registration are checked before the stored key set is read, and
        // the key set is matched before anything is decrypted.
        mLogUtils.beginLog("processPushedData");

        // validate pushed data
        validate(pushedData);

        // parse pushed data
        final CmsDPushNotification cmsDPushNotification = parsePushNotification(pushedData);

        // check mk_id is the same as the pushed one:
        final String keySetId = mDependency.getCommunicationParametersProvider()
                .getEncryptedMobileKeys()
                .getKeySetId();
        // cannot process pushed data if mobile key set id is not found in the SDK
        if (keySetId == null || keySetId.length() == 0) {
            // A null or empty stored key set ID rejects every notification, since nothing could
            // match it.
            mLogUtils.debugLog("Mobile key set id is missing in SDK", "MOBILE_KEYS_MISSING");
            throw new RemoteManagementException("MobileKeySetId is missing.", "MOBILE_KEYS_MISSING");
        }

        // if there's a mismatch, error
        if (!keySetId.equals(cmsDPushNotification.getMobileKeysetId())) {
            // The stored ID is the receiver of equals, so a notification without a key set ID is
            // rejected here rather than failing with a null dereference.
            mLogUtils.debugLog("Received wrong mobile key set ID in notification", "MOBILE_KEYSET_MISMATCH");
            throw new RemoteManagementException("Received wrong mobile key set id.", "MOBILE_KEYSET_MISMATCH");
        }

        // decrypt push notification data
        final byte[] decryptedNotificationData
                = decryptNotificationData(cmsDPushNotification.getEncryptedData());

        final CmsDSessionData cmsDSessionData
                = CmsDSessionData.valueOf(decryptedNotificationData);
        // The ID copied here already equals the stored one, so the session data and the returned
        // notification carry the same key set ID.
        cmsDSessionData.setMobileKeysetId(cmsDPushNotification.getMobileKeysetId());
        // Each call returns the same session data instance, so changes made by one caller are seen
        // by all.
        return new CmsDNotification() {
            @Override
            public String getResponseHost() {
                return cmsDPushNotification.getResponseHost();
            }

            @Override
            public String getMobileKeysetId() {
                return cmsDPushNotification.getMobileKeysetId();
            }

            @Override
            public CmsDSessionData getSessionData() {
                return cmsDSessionData;
            }
        };
    }

    private CmsDPushNotification parsePushNotification(final String pushedData) {
        mLogUtils.beginLog("parsePushNotification");
        final CmsDPushNotification cmsDPushNotificationData
                = CmsDPushNotification.valueOf(pushedData);
        mLogUtils.debugLog("cmsDPushNotification= "
                + cmsDPushNotificationData.toString());
        mLogUtils.endLog("parsePushNotification");
        return cmsDPushNotificationData;
    }

    /**
     * performs validation of pushed data and throws exception on failure.
     *
     * @param pushedData String
     * @throws RemoteManagementException - thrown as part of failure validation.
     */
    private void validate(String pushedData) throws RemoteManagementException {
        // Empty input is reported as INVALID_INPUT even on an unregistered device, because this
        // check runs first.
        if (pushedData == null || pushedData.length() == 0) {
            mLogUtils.errorLog("Push notification data is null or empty"
                    + "INVALID_INPUT");
            throw new RemoteManagementException("Push notification data is null or empty.",
                    "INVALID_INPUT");
        }
        // cannot process pushed data if device is not registered
        if (!mDependency.getCommunicationParametersProvider().hasCommunicationParameters()) {
            // Registration is checked before processNotification reads the encrypted mobile keys.
            mLogUtils.debugLog("Failed to get registration data.", "REGISTRATION_DATA_NOT_AVAILABLE");
            throw new RemoteManagementException("Failed to get registration data.", "REGISTRATION_DATA_NOT_AVAILABLE");
        }
    }

    /**
     * Decrypt pushedData.
     * <p>
     * it first decrypts the pushed data to the dataPlain by using the encrypted mobile keys,
     * then removes the first 16 bytes to get cmsDSessionData
     * </p>
     *
     * @param pushedData - encoded pushed data to decode.
     * @return cmsDSessionData - It returns decrypted data in the form of byte array.
     * @throws GeneralSecurityException thrown as part of failure.
     */
    private byte[] decryptNotificationData(final String pushedData) throws GeneralSecurityException {
        mLogUtils.beginLog("decryptPushNotification");
        final RMKekEncryptedMobileKeys encryptedMobileKeys =
                mDependency.getCommunicationParametersProvider().getEncryptedMobileKeys();

        // Encrypted data is standard Base64 without line breaks; malformed Base64 makes Android's
        // decoder throw IllegalArgumentException, which is not a GeneralSecurityException.
        final byte[] dataPlain
                = mDependency.getRemoteManagementCrypto()
                .decryptPushedRemoteData(
                        encryptedMobileKeys.getEncryptedTransportKey()
                        , encryptedMobileKeys.getEncryptedMacKey()
                        , Base64.decode(pushedData.getBytes(), Base64.NO_WRAP));

        // The first 16 plaintext bytes are dropped and the rest is the session data; at least one
        // byte must remain, so a 20-byte plaintext yields 4 bytes and a 16-byte one is rejected.
        final int codeIndex = 16;
        if (dataPlain.length <= codeIndex) {
            throw new GeneralSecurityException("INVALID_INPUT");
        }
        final byte[] cmsDSessionData
                = Arrays.copyOfRange(dataPlain, codeIndex, dataPlain.length);
        mLogUtils.endLog("decryptPushNotification");
        return cmsDSessionData;
    }
}
