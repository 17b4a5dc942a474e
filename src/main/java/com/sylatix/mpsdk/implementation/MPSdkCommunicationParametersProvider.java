/*
 * Stores and reads the remote management communication parameters in the McbpDataBase given to the
 * constructor. setCommunicationParameters writes the three encrypted mobile keys under their key
 * set id, then stores the service URL, adding an https scheme when none is present.
 * getEncryptedMobileKeys reads the stored key set id and, if it is not empty, the three keys, and
 * returns them together. hasCommunicationParameters builds on getEncryptedMobileKeys and reports
 * whether a complete key set exists. Key writes and key reads share one static lock.
 */
package com.sylatix.mpsdk.implementation;

import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.regex.Pattern;

/**
 * Implementation of {@link CommunicationParametersProvider}
 */
public class MPSdkCommunicationParametersProvider implements CommunicationParametersProvider {
    public static final String URL_SCHEME_REGEX = "(\\W*((?i)https?(?-i))\\W*:\\/\\/?).*$";

    public static final String DEFAULT_URL_SCHEME = "https://";

    /**
     * The lock is static, so every instance waits on it, even one built on a different database. A
     * key read under it cannot interleave with a save of the three keys.
     */
    private static final Object sCommunicationParameterProviderLock = new Object();

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkCommunicationParametersProvider.class.getName());

    private McbpDataBase mMcbpDatabase;

    public MPSdkCommunicationParametersProvider(McbpDataBase mcbpDatabase) {
        mMcbpDatabase = mcbpDatabase;
    }

    @Override
    public void setCommunicationParameters(final RMKekEncryptedMobileKeys encryptedMobileKeys, String remoteManagementServiceUrl)
            throws
            GeneralSecurityException {
        mLogUtils.beginLog("setCommunicationParameters");
        mLogUtils.debugLog("KeySetId= " + encryptedMobileKeys.getKeySetId());
        mLogUtils.debugLog("EncryptedDek= " + Utils.fromByteArrayToHexString(encryptedMobileKeys.getEncryptedDek().getEncryptedData()));
        mLogUtils.debugLog("EncryptedMacKey= " + Utils.fromByteArrayToHexString(encryptedMobileKeys.getEncryptedMacKey().getEncryptedData()));
        mLogUtils.debugLog("EncryptedTransportKey= " + Utils.fromByteArrayToHexString(encryptedMobileKeys.getEncryptedTransportKey().getEncryptedData()));
        synchronized (sCommunicationParameterProviderLock) {
            // The key names DEK_KEY, MAC_KEY and TRANSPORT_KEY must match the ones used in
            // getEncryptedMobileKeys, or the saved keys will not be found there.
            mMcbpDatabase.saveEncryptedMobileKey(encryptedMobileKeys.getKeySetId(), "DEK_KEY", encryptedMobileKeys.getEncryptedDek());
            mMcbpDatabase.saveEncryptedMobileKey(encryptedMobileKeys.getKeySetId(), "MAC_KEY", encryptedMobileKeys.getEncryptedMacKey());
            mMcbpDatabase.saveEncryptedMobileKey(encryptedMobileKeys.getKeySetId(), "TRANSPORT_KEY", encryptedMobileKeys.getEncryptedTransportKey());
            // The scheme check runs inside the lock after the keys are saved, so the URL is always
            // the last value written.
            if (!Pattern.matches(URL_SCHEME_REGEX, remoteManagementServiceUrl)) {
                remoteManagementServiceUrl = DEFAULT_URL_SCHEME + remoteManagementServiceUrl;
            }

            mMcbpDatabase.saveRemoteManagementUrl(remoteManagementServiceUrl);
        }

        // Logs the URL as stored, including any scheme added above.
        mLogUtils.debugLog("remoteManagementUrl= " + remoteManagementServiceUrl);
        mLogUtils.endLog("setCommunicationParameters");
    }

    @Override
    public RMKekEncryptedMobileKeys getEncryptedMobileKeys() throws GeneralSecurityException {
        mLogUtils.beginLog("getEncryptedMobileKeys");
        synchronized (sCommunicationParameterProviderLock) {
            final String mobileKeySetId = mMcbpDatabase.getMobileKeySetId();
            // An empty or null key set id skips all key reads and falls through to the null return
            // below.
            if (!TextUtils.isEmpty(mobileKeySetId)) {
                mLogUtils.debugLog("KeySetId= " + mobileKeySetId);
                final RMKekEncryptedData encryptedDekKey = mMcbpDatabase.getEncryptedMobileKey(mobileKeySetId, "DEK_KEY");
                mLogUtils.debugLog("encryptedDekKey= " + (encryptedDekKey == null ? null : Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData())));
                final RMKekEncryptedData encryptedMacKey = mMcbpDatabase.getEncryptedMobileKey(mobileKeySetId, "MAC_KEY");
                mLogUtils.debugLog("encryptedMacKey= " + (encryptedMacKey == null ? null : Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData())));
                final RMKekEncryptedData encryptedTransportKey = mMcbpDatabase.getEncryptedMobileKey(mobileKeySetId,
                        "TRANSPORT_KEY");
                mLogUtils.debugLog("encryptedTransportKey= " + (encryptedTransportKey == null ? null : Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData())));

                // The anonymous object returns the references read under the lock, so later saves
                // do not change which objects it returns.
                RMKekEncryptedMobileKeys encryptedMobileKeys = new RMKekEncryptedMobileKeys() {
                    @Override
                    public String getKeySetId() {
                        return mobileKeySetId;
                    }

                    @Override
                    public RMKekEncryptedData getEncryptedMacKey() {
                        return encryptedMacKey;
                    }

                    @Override
                    public RMKekEncryptedData getEncryptedTransportKey() {
                        return encryptedTransportKey;
                    }

                    @Override
                    public RMKekEncryptedData getEncryptedDek() {
                        return encryptedDekKey;
                    }
                };
                // Returning from inside the synchronized block releases the lock as the method
                // exits.
                mLogUtils.endLog("getEncryptedMobileKeys");
                return encryptedMobileKeys;
            }
        }
        mLogUtils.debugLog("getEncryptedMobileKeys= " + null);
        mLogUtils.endLog("getEncryptedMobileKeys");
        return null;
    }

    @Override
    public String getRemoteManagementServiceUrl() {
        mLogUtils.beginLog("getRemoteManagementServiceUrl");
        // This read takes no lock, so it can run while setCommunicationParameters is storing a new
        // URL.
        final String remoteManagementUrl = mMcbpDatabase.getRemoteManagementUrl();
        mLogUtils.debugLog("remoteManagementUrl= " + remoteManagementUrl);
        mLogUtils.endLog("getRemoteManagementServiceUrl");
        return remoteManagementUrl;
    }

    @Override
    public boolean hasCommunicationParameters() {
        mLogUtils.beginLog("hasCommunicationParameters");
        boolean hasCommunicationParameters;
        try {
            RMKekEncryptedMobileKeys mobileKeys = getEncryptedMobileKeys();
            if (mobileKeys != null) {
                // The result is true only when the id is non-empty and all three keys are present;
                // for example, a stored id with a missing MAC key gives false.
                hasCommunicationParameters =
                        !TextUtils.isEmpty(mobileKeys.getKeySetId())
                                && null != mobileKeys.getEncryptedMacKey()
                                && null != mobileKeys.getEncryptedTransportKey()
                                && null != mobileKeys.getEncryptedDek();
                mLogUtils.debugLog("hasCommunicationParameters= " + hasCommunicationParameters);
                return hasCommunicationParameters;
            } else {
                mLogUtils.debugLog("mobileKeys = null, returning false");
                return false;
            }
        } catch (GeneralSecurityException e) {
            mLogUtils.errorLog(e, "error in hasCommunicationParameters returning false");
            return false;
         }
        finally {
            mLogUtils.endLog("hasCommunicationParameters");
        }
    }
}
