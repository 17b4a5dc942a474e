/*
 * Manages rolling a stored key over to a new one, with key IDs kept in SharedPreferences: the live
 * ID under mCurrentKeyIdPreferenceKey and a pending ID under mAltKeyIdPreferenceKey. The expected
 * order is startRollover, then rolloverData for each blob (decrypt with the current key,
 * re-encrypt with the alternate), then either rolloverComplete, which deletes the old key and
 * promotes the alternate ID, or abandonRollover, which deletes the alternate key. Key creation,
 * deletion and encryption are all delegated to FooRolloverHelper.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.crypto.provider;

import android.content.SharedPreferences;

import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

public class FooKeyLifeCycleManagerImpl implements KeyLifeCycleManager {

    private static LogUtils sLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + FooKeyLifeCycleManagerImpl.class.getName());

    private SharedPreferences mSharedPreferences;
    private FooRolloverHelper mRolloverHelper;
    private String mCurrentKeyIdPreferenceKey;
    private String mAltKeyIdPreferenceKey;
    private String mKeystoreAlias;
    /**
     * Held only in memory, so a new instance starts at false even if an alternate ID is still
     * stored in preferences.
     */
    private boolean mIsRolloverInProgress = false;
    private FooInputValidationService mInputValidationService;

    public FooKeyLifeCycleManagerImpl(SharedPreferences sharedPreferences, FooRolloverHelper rolloverHelper,
                                   String currentKeyIdPreferenceKey, String keystoreAlias, String altKeyIdPreferenceKey,
                                      FooInputValidationService inputValidationListener) {
        mSharedPreferences = sharedPreferences;
        mRolloverHelper = rolloverHelper;
        mCurrentKeyIdPreferenceKey = currentKeyIdPreferenceKey;
        mKeystoreAlias = keystoreAlias;
        mAltKeyIdPreferenceKey = altKeyIdPreferenceKey;
        mInputValidationService = inputValidationListener;
    }

    /**
     * With no stored ID this returns an empty array, not null. getBytes uses the default charset,
     * which matches the new String(...) conversion in rolloverData.
     */
    @Override
    public byte[] getCurrentKeyId() {
        // This is simple because we have only one current key ID
        return mSharedPreferences.getString(mCurrentKeyIdPreferenceKey, "").getBytes();
    }

    @Override
    public byte[] startRollover() {
        sLogUtils.beginLog("startRollover");
        mIsRolloverInProgress = true;
        try {
            // The new ID is committed as the alternate before the key is made, so a createKey
            // failure must remove it again, as the catch block does.
            String newKeyId = mRolloverHelper.createUniqueKeyId();
            // Store the new key ID before generating the key
            mSharedPreferences.edit().putString(mAltKeyIdPreferenceKey, newKeyId).commit();
            mRolloverHelper.createKey(mKeystoreAlias, newKeyId);

            // The same bytes the caller later passes back as alternateKeyId to rolloverData.
            return newKeyId.getBytes();
        } catch (GeneralSecurityException e) {
            sLogUtils.errorLog(e, "error in startRollover");
            mIsRolloverInProgress = false;
            mSharedPreferences.edit().remove(mAltKeyIdPreferenceKey).commit();
            // A failure is reported by a null return with the flag cleared, not by an exception.
            return null;
        } finally {
            sLogUtils.endLog("startRollover");
        }
    }

    @Override
    public void rolloverComplete() {
        sLogUtils.beginLog("rolloverComplete");
        mIsRolloverInProgress = false;
        try {
            // The KeyStoreException is swallowed so that promotion of the alternate ID still
            // happens even if the old key could not be removed.
            mRolloverHelper.removeKey(mSharedPreferences.getString(mCurrentKeyIdPreferenceKey, null));
        } catch (KeyStoreException e) {
            // Key alias wasn't present or something else went wrong.  Not much we can do here but
            // we'll switch them out anyway
        }

        // This is null when no alternate ID was stored, for example if startRollover was never
        // called.
        String newKeyId = mSharedPreferences.getString(mAltKeyIdPreferenceKey, null);
        // These are two separate commits, so if the process stops between them both preference
        // entries hold the new ID.
        mSharedPreferences.edit().putString(mCurrentKeyIdPreferenceKey, newKeyId).commit();
        mSharedPreferences.edit().remove(mAltKeyIdPreferenceKey).commit();
        sLogUtils.endLog("rolloverComplete");
    }

    @Override
    public boolean isRolloverInProgress() {
        return mIsRolloverInProgress;
    }

    @Override
    public void abandonRollover() {
        sLogUtils.beginLog("abandonRollover");
        mIsRolloverInProgress = false;
        try {
            mRolloverHelper.removeKey(mSharedPreferences.getString(mAltKeyIdPreferenceKey, null));
            // Runs only if removeKey succeeds. On a KeyStoreException the alternate ID stays
            // stored.
            mSharedPreferences.edit().remove(mAltKeyIdPreferenceKey).commit();
        } catch (KeyStoreException e) {
            // Key alias wasn't present or something else went wrong.  Not much we can do here
        } finally {
            sLogUtils.endLog("abandonRollover");
        }
    }

    @Override
    public boolean wipeKey() {
        sLogUtils.beginLog("wipeKey");
        try {
            // If the first removal throws, the second key and both preference entries are left
            // untouched and false is returned.
            mRolloverHelper.removeKey(mSharedPreferences.getString(mCurrentKeyIdPreferenceKey, null));
            mRolloverHelper.removeKey(mSharedPreferences.getString(mAltKeyIdPreferenceKey, null));
            // The result is the commit result, so true means the preference removal was written.
            return mSharedPreferences.edit().remove(mCurrentKeyIdPreferenceKey).remove(mAltKeyIdPreferenceKey).commit();
        } catch (KeyStoreException e) {
            sLogUtils.errorLog(e, "error in wipeKey");
            return false;
        } finally {
            sLogUtils.endLog("wipeKey");
        }
    }

    @Override
    public byte[] rolloverData(byte[] currentKeyId, byte[] alternateKeyId, byte[] dataEncryptedWithCurrentKey)
            throws GeneralSecurityException {

        sLogUtils.beginLog("rolloverData");
        sLogUtils.debugLog("currentKeyId= " + Utils.fromByteArrayToHexString(currentKeyId));
        sLogUtils.debugLog("alternateKeyId= " + Utils.fromByteArrayToHexString(alternateKeyId));
        // Null or empty input is reported to the validation service before the exception is
        // thrown, so the listener sees every rejected call.
        if (FooMcbpCryptoEngine.isNullOrEmpty(dataEncryptedWithCurrentKey)) {
            sLogUtils.debugLog("Data encrypted with current key is not present");
            mInputValidationService.onValidationFailure("rolloverData", "dataEncryptedWithCurrentKey");
            throw new GeneralSecurityException("Data encrypted with current key is not present");
        }
        sLogUtils.debugLog("dataEncryptedWithCurrentKey= " + Utils.fromByteArrayToHexString(dataEncryptedWithCurrentKey));
        // The byte IDs are turned back into the string IDs that startRollover and getCurrentKeyId
        // produced. The plaintext exists only between these two helper calls.
        byte[] unencryptedData = mRolloverHelper.decryptData(mKeystoreAlias, new String(currentKeyId), dataEncryptedWithCurrentKey);

        byte[] reEncryptedData = mRolloverHelper.encryptData(mKeystoreAlias, new String(alternateKeyId), unencryptedData);
        sLogUtils.debugLog("reEncryptedData= " + Utils.fromByteArrayToHexString(reEncryptedData));
        sLogUtils.endLog("rolloverData");
        return reEncryptedData;
    }
}
