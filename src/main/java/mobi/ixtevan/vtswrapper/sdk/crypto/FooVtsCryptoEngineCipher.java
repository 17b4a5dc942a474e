/*
 * Wraps one AES secret key in two AES/CTR/NoPadding ciphers, one for encryption and one for
 * decryption, which share a single IV saved as hex in private shared preferences under a
 * per-key-id entry. The constructor loads any stored IV and then initialises the encryption cipher
 * first, waiting for it to finish. When no IV was stored, that step keeps the provider-generated
 * IV and saves it, so the decryption cipher, initialised next, can read it. After each encrypt or
 * decrypt, the cipher just used is re-initialised on a small daemon thread pool, and the next call
 * waits on that future before it uses the cipher. wipe removes the stored IV and zeroes the copy
 * held in memory.
 */
package mobi.ixtevan.vtswrapper.sdk.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;

public class FooVtsCryptoEngineCipher {
    /**
     * Package-private preferences file name, opened in MODE_PRIVATE.
     */
    static final String PREFERENCES_FILE = "FOOVTSCrypto";
    /**
     * Prefix for the IV entry; key id "k1" gives the entry "IV-k1", so each key id keeps its own
     * IV.
     */
    private final String PREF_IV = "IV-";

    /**
     * Thread count for the fixed pool, read once in the constructor.
     */
    private int DEFAULT_NUM_THREADS = 2;
    private SecretKey mSecretKey;
    private String mKeyId;
    /**
     * Shared by both ciphers; null until loaded from preferences or generated by the first
     * encryption initialisation.
     */
    private byte[] mCipherIv;
    private SharedPreferences mSharedPreferences;

    private ExecutorService mExecutorService;
    private Cipher mEncryptionCipher;
    private Cipher mDecryptionCipher;
    /**
     * Pending re-initialisations; each must complete before its cipher is used again.
     */
    private Future mEncryptionCipherFuture;
    private Future mDecryptionCipherFuture;

    public FooVtsCryptoEngineCipher(SecretKey secretKey, String keyId, Context context) throws GeneralSecurityException {
        try {
            this.mSecretKey = secretKey;
            this.mKeyId = keyId;
            // Daemon threads, so idle pool threads do not keep the JVM from exiting.
            this.mExecutorService = Executors.newFixedThreadPool(DEFAULT_NUM_THREADS, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = Executors.defaultThreadFactory().newThread(r);
                    thread.setDaemon(true);
                    return thread;
                }
            });
            this.mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            // Returns null when no IV has been saved for this key id yet.
            String ivHexEncoded = this.mSharedPreferences.getString(getIvPreferenceKey(), null);
            if (ivHexEncoded != null) {
                byte[] decodedBytes = CryptoUtils.hexToByteArray(ivHexEncoded);
                this.mCipherIv = decodedBytes;
            }
            this.mEncryptionCipher = getCipherInstance();
            this.mDecryptionCipher = getCipherInstance();
            // Encryption must be initialised and awaited before decryption, because with no stored
            // IV this step sets mCipherIv, which decryption initialisation reads.
            this.mEncryptionCipherFuture = initialiseEncryptionCipher();
            this.mEncryptionCipherFuture.get();
            this.mDecryptionCipherFuture = initialiseDecryptionCipher();
            this.mDecryptionCipherFuture.get();
        } catch (Exception e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     * encrypt byte array
     * @param source original byte array
     * @return encrypted byte array
     */
    public synchronized byte[] encrypt(byte[] source) throws GeneralSecurityException {
        try {
            // Waits for the background re-initialisation; synchronized keeps concurrent callers
            // from sharing the cipher mid-operation.
            mEncryptionCipherFuture.get();
            // With CTR and no padding, the output is the same length as the input.
            byte[] resultBytes = this.mEncryptionCipher.doFinal(source);
            // Re-initialises with the now-set mCipherIv in the background, so the next call only
            // waits on this future.
            mEncryptionCipherFuture = initialiseEncryptionCipher();
            return resultBytes;
        } catch (Exception e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     * decrypt byte array
     * @param encryptedBytes encrypted byte array
     * @return decrypted byte array
     */
    public synchronized byte[] decrypt(byte[] encryptedBytes) throws GeneralSecurityException {
        try {
            // Same wait-use-reinitialise sequence as encrypt, applied to the decryption cipher and
            // its future.
            mDecryptionCipherFuture.get();
            byte[] resultBytes = this.mDecryptionCipher.doFinal(encryptedBytes);
            mDecryptionCipherFuture = initialiseDecryptionCipher();
            return resultBytes;
        } catch (Exception e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     * Runs on the pool. With an IV, it initialises with that IV. Without one, the provider picks
     * an IV, which is kept and committed synchronously to preferences as hex.
     */
    private Future initialiseEncryptionCipher() {
        Future future = mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mCipherIv != null) {
                        mEncryptionCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, mSecretKey, new IvParameterSpec(mCipherIv));
                    }
                    else {
                        mEncryptionCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, mSecretKey);
                        mCipherIv = mEncryptionCipher.getIV();
                        mSharedPreferences
                                .edit()
                                .putString(getIvPreferenceKey(), new String(CryptoUtils.byteArrayToHex(mCipherIv)))
                                .commit();
                    }
                } catch (Exception e) {
                    // Wrapped as unchecked so it reaches the caller as an ExecutionException from
                    // Future.get.
                    throw new RuntimeException(e.toString());
                }
            }
        });
        return future;
    }

    /**
     * Reads mCipherIv when it runs, so it relies on the encryption initialisation having set it
     * first.
     */
    private Future initialiseDecryptionCipher() {
        Future future = mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mDecryptionCipher.init(javax.crypto.Cipher.DECRYPT_MODE, mSecretKey, new IvParameterSpec(mCipherIv));
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
            }
        });
        return future;
    }

    /**
     * Called once per cipher, because each Cipher object holds its own mode and counter state.
     */
    private Cipher getCipherInstance() throws GeneralSecurityException{
        try {
            Cipher cipherInstance = Cipher.getInstance("AES/CTR/NoPadding");
            return cipherInstance;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     * Clears only the IV, both in preferences and in memory; the key and the ciphers are left as
     * they are.
     */
    public void wipe() {
        mSharedPreferences
                .edit()
                .remove(getIvPreferenceKey())
                .commit();
        if (mCipherIv != null) {
            Arrays.fill(mCipherIv, (byte) 0);
        }
    }

    /**
     * Builds the preferences entry name from the prefix and key id.
     */
    private String getIvPreferenceKey() {
        return PREF_IV + mKeyId;
    }
}
