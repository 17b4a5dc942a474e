/*
 * Symmetric crypto engine that keeps AES and HMAC keys in SharedPreferences, each wrapped by a
 * master key that FOOWBC generates once and stores under MASTER_WBC_KEY. Keys that generateKey or
 * generateMacKey load or create are cached in the inherited mKeys map. AES keys also get a
 * FooMcbpCryptoEngineCipher in mCiphers, which encryptData and unencryptData delegate to, while
 * macData runs HmacSHA512 on the cached key. Key IDs double as preference names, so getKey and
 * getMacKey read the same kind of entry and differ only in the algorithm label of the returned
 * SecretKeySpec. The keystoreAlias arguments are only logged.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.crypto.provider;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import mobi.ixtevan.crypto.FOOWBC;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;

public class FooSymmetricCryptoEngine extends FooMcbpCryptoEngine {

    LogUtils mLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + FooSymmetricCryptoEngine.class.getName());
    private final String PREF_IV = "IV";
    private final String MAC_ALGORITHM = "HmacSHA512";
    /**
     * Preference name of the master key string used by every wrap in storeSecretKey and every
     * unwrap in getKey and getMacKey.
     */
    private final String MASTER_WBC_KEY = "FOO_MASTER_KEY_WBC";

    /**
     * params for symmetric crypto:
     *
     * application context
     */
    public FooSymmetricCryptoEngine(Context context, FooInputValidationService inputValidationService)
            throws GeneralSecurityException, IOException {

        // The superclass constructor runs first, and initializeSymmetricEngine must follow it so
        // the master key exists before super.initialize().
        super(context, inputValidationService);
        initializeSymmetricEngine();
    }

    /**
     * params for symmetric crypto:
     *
     * application context
     */
    public FooSymmetricCryptoEngine(Context context, FooInputValidationService fooInputValidationService,
                                    SecurityIncidentService securityIncidentService)
            throws GeneralSecurityException, IOException {

        super(context, fooInputValidationService, securityIncidentService);
        initializeSymmetricEngine();
    }

    private void initializeSymmetricEngine() throws GeneralSecurityException {

        // The master key is created only when absent, so every instance reuses the same one.
        // Stored keys were wrapped with it, and keeping it keeps them readable.
        if (!mSharedPreferences.contains(MASTER_WBC_KEY)) {

            // Generate a new master key and store it in SharedPreferences
            String masterKey = FOOWBC.generateFOOKey();
            mSharedPreferences.edit().putString(MASTER_WBC_KEY, masterKey).commit();
        }

        // Called only after the master key is committed, so any key generation it triggers can
        // wrap keys with it.
        super.initialize();
    }

    @Override
    boolean wipeSpecificCryptoParameters() {
        // Clears only the stored IV and IV bytes of each cipher. Keys and map entries are left as
        // they are, and the method always reports true.
        for (Map.Entry<String, FooMcbpCryptoEngineCipher> entry : mCiphers.entrySet()) {
            FooMcbpCryptoEngineCipher mcbpCipher = entry.getValue();
            mcbpCipher.wipe();
        }
        return true;
    }

    @Override
    void generateKey(String keystoreAlias, String keyId) throws GeneralSecurityException {

        mLogUtils.beginLog("generateKey");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);
        SecretKey secretKey;
        try {
            // Look up a previously stored key
            secretKey = getKey(keystoreAlias, keyId);
            // getKey returns null when nothing is stored under keyId. Only then is a fresh 16-byte
            // key made and persisted in wrapped form.
            if (secretKey == null) {

                // Generate a 16 bytes (128 bits) AES symmetric key
                byte[] symKey = getRandom(16);
                secretKey = new SecretKeySpec(symKey, "AES");
                storeSecretKey(keyId, secretKey);
            }

            // Store key objects
            mKeys.put(keyId, secretKey);
            // A new cipher replaces any earlier one for this keyId. It reuses the IV stored for
            // the same keyId, so reloading a key keeps its IV.
            mCiphers.put(keyId, new FooMcbpCryptoEngineCipher(secretKey, keyId, mSharedPreferences));

        } catch (Exception ex) {
            mLogUtils.errorLog(ex, "error in generateKey");
            // Every failure, including one from the cipher constructor, reaches the caller as a
            // GeneralSecurityException with the cause attached.
            throw new GeneralSecurityException("error in generateKey", ex);
        } finally {
            mLogUtils.endLog("generateKey");
        }
    }

    @Override
    void generateMacKey(String keyStoreAlias, String keyId) throws GeneralSecurityException {

        mLogUtils.beginLog("generateMacKey");
        mLogUtils.debugLog("keyStoreAlias %s and keyId %s", keyStoreAlias, keyId);
        // Look up a previously stored MAC key
        SecretKey secretKey = this.getMacKey(keyStoreAlias, keyId);
        if (secretKey == null) {

            // MAC keys are also 16 random bytes. They are stored under keyId like AES keys, so an
            // AES key and a MAC key given the same ID would overwrite each other's preference
            // entry.
            byte[] symKey = getRandom(16);
            secretKey = new SecretKeySpec(symKey, MAC_ALGORITHM);

            storeSecretKey(keyId, secretKey);
        }

        // No cipher is built here. The key is only cached for macData.
        mKeys.put(keyId, secretKey);
        mLogUtils.endLog("generateMacKey");
    }

    @Override
    void deleteKey(String keyId) throws KeyStoreException {

        mLogUtils.beginLog("deleteKey");
        mLogUtils.debugLog("keyId %s", keyId);
        // A null keyId does nothing. Otherwise the key store entry, the cached key and the wrapped
        // preference are removed, while any mCiphers entry and stored IV stay.
        if (keyId != null) {
            mKeyStore.deleteEntry(keyId);
            mKeys.remove(keyId);
            mSharedPreferences.edit().remove(keyId).commit();
        }
        mLogUtils.endLog("getKey");
    }

    @Override
    byte[] macData(final String keyStoreAlias, final String keyId, final byte[] dataToMac)
            throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException,
            InvalidKeyException {

        mLogUtils.beginLog("macData");
        mLogUtils.debugLog("keyStoreAlias %s and keyId  %s", keyStoreAlias, keyId);
        mLogUtils.debugLog("dataToMac= " + Utils.fromByteArrayToHexString(dataToMac));

        // Only the cache is consulted, so generateMacKey must have loaded this keyId first.
        SecretKey secretKey = mKeys.get(keyId);

        Mac mac = Mac.getInstance(MAC_ALGORITHM);
        mac.init(secretKey);
        byte[] resultMac = mac.doFinal(dataToMac);

        mLogUtils.debugLog("macData Result: %s", Utils.fromByteArrayToHexString(resultMac));
        mLogUtils.endLog("macData");
        return resultMac;
    }

    @Override
    byte[] encryptData(String keystoreAlias, String keyId, byte[] dataToEncrypt) {

        mLogUtils.beginLog("encryptData");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);
        mLogUtils.debugLog("dataToEncrypt", Utils.fromByteArrayToHexString(dataToEncrypt));
        byte[] encrypted;
        try {
            mLogUtils.debugLog("PERF McbpCipher.encrypt()\t\tb\t%s", System.currentTimeMillis());
            // The cipher must have been built by generateKey. Its GeneralSecurityException becomes
            // a null return instead of an exception.
            encrypted = mCiphers.get(keyId).encrypt(dataToEncrypt);
            mLogUtils.debugLog("PERF McbpCipher.encrypt()\t\te\t%s", System.currentTimeMillis());
            mLogUtils.debugLog("encryptedData", Utils.fromByteArrayToHexString(encrypted));
        } catch (GeneralSecurityException ex) {
            mLogUtils.errorLog(ex, "error in encryptData");
            return null;
        } finally {
            mLogUtils.endLog("encryptData");
        }

        return encrypted;
    }

    @Override
    byte[] unencryptData(String keystoreAlias, String keyId, byte[] encryptedData) {

        mLogUtils.beginLog("unencryptData");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);
        mLogUtils.debugLog("encryptedData", Utils.fromByteArrayToHexString(encryptedData));
        byte[] unencryptedData;
        try {

            mLogUtils.debugLog("PERF McbpCipher.decrypt()\t\tb\t%s", System.currentTimeMillis());
            // Same contract as encryptData: it needs a cipher from generateKey and returns null on
            // a cipher failure.
            unencryptedData = mCiphers.get(keyId).decrypt(encryptedData);
            mLogUtils.debugLog("PERF McbpCipher.decrypt()\t\te\t%s", System.currentTimeMillis());
        } catch (GeneralSecurityException ex) {
            mLogUtils.errorLog("error in unencryptData");
            return null;
        } finally {
            mLogUtils.endLog("unencryptData");
        }

        return unencryptedData;
    }

    @Override
    SecretKey getKey(String keystoreAlias, String keyId) throws UnrecoverableEntryException,
            NoSuchAlgorithmException, KeyStoreException, IllegalBlockSizeException,
            InvalidKeyException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchPaddingException {

        mLogUtils.beginLog("getKey");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);
        mLogUtils.endLog("getKey");

        // The stored symmetric key is wrapped with the FOO master key
        String keyHex = mSharedPreferences.getString(keyId, null);

        if (keyHex == null) {
            return null;
        }
        String unwrapKey = new String(FOOWBC.decryptWithFOOKey(keyHex,
                mSharedPreferences.getString(MASTER_WBC_KEY, null)));
        SecretKey secretKey = new SecretKeySpec(CryptoUtils.hexToByteArray(unwrapKey), "AES");

        return secretKey;
    }

    SecretKey getMacKey(String keystoreAlias, String keyId) throws UnrecoverableEntryException,
            NoSuchAlgorithmException, KeyStoreException, IllegalBlockSizeException, InvalidKeyException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {

        mLogUtils.beginLog("getKey");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);
        mLogUtils.endLog("getKey");

        // The stored MAC key is wrapped with the FOO master key
        String keyHex = mSharedPreferences.getString(keyId, null);

        if (keyHex == null) {
            return null;
        }
        // Same unwrap as getKey. The key is labelled HmacSHA512 so Mac.init in macData accepts it.
        String unwrapKey = new String(FOOWBC.decryptWithFOOKey(keyHex,
                mSharedPreferences.getString(MASTER_WBC_KEY, null)));
        SecretKey secretKey = new SecretKeySpec(CryptoUtils.hexToByteArray(unwrapKey), MAC_ALGORITHM);

        return secretKey;
    }

    private void storeSecretKey(String idKey, SecretKey secretKey) throws NoSuchPaddingException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException {
        // The key bytes are hex-encoded, encrypted with the stored master key, then committed
        // under the key ID as the preference name.
        String keyHex = FOOWBC.encryptWithFOOKey(CryptoUtils.byteArrayToHex(secretKey.getEncoded()),
                mSharedPreferences.getString(MASTER_WBC_KEY, null));
        mSharedPreferences.edit().putString(idKey, keyHex).commit();
    }
}
