package mobi.ixtevan.mdeswrapper.mpsdk.crypto.provider;

import android.content.SharedPreferences;

import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class FooMcbpCryptoEngineCipher {

    private static LogUtils sLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + FooMcbpCryptoEngineCipher.class.getName());

    private final String PREF_IV = "IV-";
    private Cipher mEncryptionCipher;
    private Cipher mDecryptionCipher;
    private byte[] mCipherIv;
    private String mKeyId;
    private SecretKey mSecretKey;
    private ExecutorService mExecutorService;
    private Future mEncryptionCipherFuture;
    private Future mDecryptionCipherFuture;
    private SharedPreferences mSharedPreferences;
    private String TEST_DATA = "112233445566778899";

    /**
     * The constructor will create a Cipher object that can be used to encrypt or decrypt data.
     * If this is the first time this Cipher has been created for this keyId, a new
     * IV will be created and stored.  Any subsequent Cipher that is instantiated using this
     * constructor and the same keyId will have the same IV.
     * @throws GeneralSecurityException
     */
    public FooMcbpCryptoEngineCipher(SecretKey secretKey, String keyId, SharedPreferences sharedPref)
            throws GeneralSecurityException {
        try {
            mSecretKey = secretKey;
            mKeyId = keyId;
            mExecutorService = Executors.newCachedThreadPool();
            mSharedPreferences = sharedPref;

            // If IV has been previously stored, we will use it.  Otherwise one will be generated
            String ivString = mSharedPreferences.getString(getIvPreferenceKey(), null);
            if (ivString != null) {
                mCipherIv = ByteArray.of(ivString).getBytes();
            }

            mEncryptionCipher = getCipherInstance();
            mDecryptionCipher = getCipherInstance();

            // Spawn threads to create cipher instances and block until they are created
            mEncryptionCipherFuture = initialiseEncryptionCipher();
            mEncryptionCipherFuture.get();
            mDecryptionCipherFuture = initialiseDecryptionCipher();
            mDecryptionCipherFuture.get();

        } catch (Exception e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    public synchronized byte[] encrypt(byte[] dataToEncrypt) throws GeneralSecurityException {
        sLogUtils.beginLog("encrypt");
        byte[] encryptedData = null;
        try {
            // Block until cipher is ready
            mEncryptionCipherFuture.get();
            encryptedData = mEncryptionCipher.doFinal(dataToEncrypt);
            // Spawn a thread to initialize the cipher for next time
            mEncryptionCipherFuture = initialiseEncryptionCipher();
            sLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(encryptedData));
        } catch (Exception e) {
            throw new GeneralSecurityException(e.toString());
        } finally {
            sLogUtils.endLog("encrypt");
        }

        return encryptedData;
    }

    public synchronized byte[] decrypt(byte[] dataToUnencrypt) throws GeneralSecurityException {
        sLogUtils.beginLog("decrypt");
        sLogUtils.debugLog("dataToUnencrypt= " + Utils.fromByteArrayToHexString(dataToUnencrypt));
        byte[] decryptedData = null;
        try {
            mDecryptionCipherFuture.get();
            decryptedData = mDecryptionCipher.doFinal(dataToUnencrypt);

            // Spawn a thread to initialize the cipher for next time
            mDecryptionCipherFuture = initialiseDecryptionCipher();
        } catch (Exception e) {
            throw new GeneralSecurityException(e.toString());
        } finally {
            sLogUtils.endLog("decrypt");
        }
        return decryptedData;
    }

    private Future initialiseEncryptionCipher() {
        return mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mCipherIv != null) {
                        // Initialise cipher with existing IV
                        mEncryptionCipher.init(Cipher.ENCRYPT_MODE, mSecretKey, new IvParameterSpec(mCipherIv));
                    } else {
                        // Initialise cipher with randomly generated IV
                        mEncryptionCipher.init(Cipher.ENCRYPT_MODE, mSecretKey);
                        // Store off mCipherIv such that it can be retrieved by a different instance of Cipher
                        mCipherIv = mEncryptionCipher.getIV();
                        mSharedPreferences.edit().putString(getIvPreferenceKey(), new String(ByteArray.of(mCipherIv).toHexString())).commit();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
            }
        });
    }

    private Future initialiseDecryptionCipher() {
        return mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mDecryptionCipher.init(Cipher.DECRYPT_MODE, mSecretKey, new IvParameterSpec(mCipherIv));
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
            }
        });
    }

    private Cipher getCipherInstance() throws GeneralSecurityException {
        try {
            return Cipher.getInstance("AES/CTR/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    public void wipe() {
        sLogUtils.beginLog("wipe");
        mSharedPreferences.edit().remove(getIvPreferenceKey()).commit();
        if (mCipherIv != null) {
            Arrays.fill(mCipherIv, (byte) 0);
        }
        sLogUtils.endLog("wipe");
    }

    private String getIvPreferenceKey() {
        return PREF_IV + mKeyId;
    }
}
