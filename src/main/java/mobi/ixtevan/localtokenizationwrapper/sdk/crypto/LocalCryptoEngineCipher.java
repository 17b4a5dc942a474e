package mobi.ixtevan.localtokenizationwrapper.sdk.crypto;

import android.content.Context;
import android.content.SharedPreferences;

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

import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;

public class LocalCryptoEngineCipher {

    /** The secret key used to encrypt and decrypt. */
    private SecretKey mSecretKey;
    private final String PREF_IV = "IV-";
    /** The alias of the secret key, used as suffix of the IV preference key */
    private String mKeyId;

    private byte[] mCipherIv;
    private Cipher mEncryptionCipher;
    private Cipher mDecryptionCipher;

    // Worker threads that prepare the ciphers for the next operation.
    private ExecutorService mExecutorService;

    /**
     * Pending cipher initialisations; each is waited on before the next encryption or decryption.
     */
    private Future mEncryptionCipherFuture;
    private Future mDecryptionCipherFuture;

    /**
     * The shared preferences that store the IV between the encryption and the decryption.
     */
	private SharedPreferences mSharedPreferences;
    static final String PREFERENCES_FILE = "FOOVTSCrypto";

	public LocalCryptoEngineCipher(SecretKey secretKey, String keyAlias, Context mContext)
            throws GeneralSecurityException {
        try {
            mSecretKey = secretKey;
            mKeyId = keyAlias;
            mExecutorService = Executors.newCachedThreadPool();
            mSharedPreferences = mContext.getSharedPreferences(PREFERENCES_FILE, 0);
            String ivPref = mSharedPreferences.getString(getIvPreferenceKey(), null);
            if (ivPref != null) {
                mCipherIv = CryptoUtils.hexToByteArray(ivPref);
            }
            mEncryptionCipher = getCipherInstance();
            mDecryptionCipher = getCipherInstance();
            mEncryptionCipherFuture = initialiseEncryptionCipher();
            mEncryptionCipherFuture.get();
            mDecryptionCipherFuture = initialiseDecryptionCipher();
            mDecryptionCipherFuture.get();

        } catch (Exception e){
            throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     * Encrypts a byte array
     * @param dataToEncrypt the byte array to encrypt
     * @return an encrypted byte array
     * @throws GeneralSecurityException if the cipher preparation or the encryption fails
     */
    public synchronized byte[] encrypt(byte[] dataToEncrypt) throws GeneralSecurityException {
        try {
            mEncryptionCipherFuture.get();
            byte[] encrypted = mEncryptionCipher.doFinal(dataToEncrypt);
            mEncryptionCipherFuture = initialiseEncryptionCipher(); // Prepare the cipher for the next encryption
            // in a worker thread.
            return encrypted;
        } catch (Exception e) {
           throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     * Decrypts a byte array as arguments
     * @param dataToUnencrypt the data to be decrypted
     * @return a decrypted byte array
     * @throws GeneralSecurityException if the cipher preparation or the decryption fails
     */
	public synchronized byte[] decrypt(byte[] dataToUnencrypt) throws GeneralSecurityException {
        try {
            mDecryptionCipherFuture.get();
            byte[] unencrypted = mDecryptionCipher.doFinal(dataToUnencrypt);
            mDecryptionCipherFuture = initialiseDecryptionCipher(); // Prepare the cipher for the next decryption
            // in a worker thread.
            return unencrypted;
        } catch (Exception e) {
            throw new GeneralSecurityException(e.toString());
        }
	}

    private Future initialiseEncryptionCipher() {
        Future future = mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mCipherIv != null) {
                        mEncryptionCipher.init(Cipher.ENCRYPT_MODE, mSecretKey, new IvParameterSpec(mCipherIv));
                    } else {
                        mEncryptionCipher.init(Cipher.ENCRYPT_MODE, mSecretKey);
                        mCipherIv = mEncryptionCipher.getIV();
                        mSharedPreferences.edit().putString(getIvPreferenceKey(), new String(CryptoUtils.byteArrayToHex(mCipherIv))).commit();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
            }
        });

        return future;
    }

    private Future initialiseDecryptionCipher() {
        Future future = mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mDecryptionCipher.init(Cipher.DECRYPT_MODE, mSecretKey, new IvParameterSpec(mCipherIv));
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
            }
        });

        return future;
    }

    private Cipher getCipherInstance() throws GeneralSecurityException {
        try {
            return Cipher.getInstance("AES/CTR/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

	/**
	 * Removes the stored Initial Vector and zeroes it in memory.
	 */
    public void wipe() {
        mSharedPreferences.edit().remove(getIvPreferenceKey()).commit();
        if (mCipherIv != null) {
            Arrays.fill(mCipherIv, (byte)0);
        }
    }

    private String getIvPreferenceKey() {
        return PREF_IV + mKeyId;
    }
}
