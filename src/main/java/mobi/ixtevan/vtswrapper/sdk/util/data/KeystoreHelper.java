/*
 * Stores strings through DataManager preferences whose names are a fixed prefix plus the caller's
 * key, while the matching keys live in AndroidKeyStore under an alias equal to that key. On API M
 * and above, a keystore AES/CBC key encrypts the data, and the Base64 IV and ciphertext are saved.
 * Below M, a fresh 128-bit AES key encrypts with ECB, and that key is wrapped with the public key
 * of a keystore RSA pair and saved as well. Decryption reverses the chosen path. saveString,
 * retrieveString and deleteString are the package entry points, and they turn checked crypto
 * failures into CryptoException after reporting the stack trace.
 */
package mobi.ixtevan.vtswrapper.sdk.util.data;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.vtswrapper.sdk.exception.CryptoException;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.VtsGeneralUtil;

/**
 * An encryption/decryption class for storing Strings in SharedPreferences.
 */
public class KeystoreHelper {

    /**
     * Values for the type argument of getOpenSSLRSAPrivateKey. Only KEY_PUBLIC is tested; any
     * other value selects the private key.
     */
    private static final String KEY_PRIVATE = "private";
    private static final String KEY_PUBLIC = "public";
    /**
     * The three preference prefixes are joined to the caller's key with no separator, so key "pin"
     * gives "prefs_aes_keypin", "initial_valuepin" and "encrypted_stringpin".
     */
    private static final String PREF_AES_KEY = "prefs_aes_key";
    private static final String KEY_INITIAL_VALUE = "initial_value";

    private static final String KEY_ENCRYPTED_STRING = "encrypted_string";

    /**
     * Created on the first getInstance call and then reused; the private constructor leaves no
     * other way to obtain an instance.
     */
    private static KeystoreHelper instance;

    /**
     * Passed to setUserAuthenticationRequired only when a new M+ AES key is generated, so it has
     * no effect on aliases that already exist.
     */
    private boolean userAuthenticationRequired;

    private String companyName;

    private String organization;

    private String country;

    private KeystoreHelper(String companyName, String organization, String country, boolean userAuthenticationRequired) {
        this.companyName = companyName;

        this.organization = organization;

        this.country = country;

        this.userAuthenticationRequired = userAuthenticationRequired;

    }

    /**
     * Builds the instance with fixed arguments, including userAuthenticationRequired false.
     */
    public static KeystoreHelper getInstance() {
        if (instance == null) {
            instance = new KeystoreHelper("FOO", "mobi", "Lebanon", false);
        }
        return instance;
    }

    /**
     * Encrypts and saves a String. See {@link #encryptString(Context, String, String)}
     * for details
     *
     * @param context Context
     * @param data    String to encrypt
     */
    void saveString(Context context, String key, String data) {
        // A null context or key returns silently, with nothing stored and no exception.
        if (context == null || key == null) {
            return;
        }
        try {
            // data must be non-null, because encryptString calls getBytes on it; the
            // NullPointerException is not among the caught types.
            encryptString(context, key, data);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidKeyException |
                UnrecoverableEntryException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchProviderException |
                BadPaddingException | KeyStoreException | IllegalBlockSizeException ex) {
            // CryptoException gets only a message naming the key, and the stack trace goes to
            // reportToMap. Because saveString declares no throws clause, CryptoException must be
            // unchecked.
            VtsGeneralUtil.reportToMap(context, "exception", "saveString:" + CommonUtils.getStackTrace(ex));
            throw new CryptoException("Unable to save String under key name: " + key);
        }
    }

    /**
     * Decrypts a stored String. See {@link #decryptString(Context, String)} for details
     *
     * @param context Context
     * @return the decrypted String
     */
    String retrieveString(Context context, String key) {
        // Besides this guard, a null result also comes from decryptString whenever the preferences
        // needed for the current API path are missing.
        if (context == null || key == null) {
            return null;
        }
        try {
            return decryptString(context, key);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidKeyException |
                UnrecoverableEntryException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchProviderException |
                BadPaddingException | KeyStoreException | IllegalBlockSizeException ex) {
            // Any decryption failure clears the IV, the ciphertext and the wrapped AES key for
            // this key before throwing. The stored value is then gone, and a later retrieveString
            // returns null instead of failing again; the keystore entry itself is kept.
            DataManager.get().setStringPref(context, KEY_INITIAL_VALUE + key, null);
            DataManager.get().setStringPref(context, KEY_ENCRYPTED_STRING + key, null);
            DataManager.get().setStringPref(context, PREF_AES_KEY + key, null);
            VtsGeneralUtil.reportToMap(context, "exception", "retrieveString:" + CommonUtils.getStackTrace(ex));
            throw new CryptoException("Unable to retrieve String under key name: " + key);
        }
    }

    /**
     * Removes a specific String from the Android Keystore
     *
     * @param context Context
     */
    @SuppressWarnings("unused")
    void deleteString(Context context, String key) {
        if (key != null) {
            try {
                deleteStringFromKeystore(key);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException |
                    IOException ex) {
                VtsGeneralUtil.reportToMap(context, "exception", "retrieveString:" + CommonUtils.getStackTrace(ex));
                throw new CryptoException("Unable to delete String under key name: " + key);
            }
        }
    }

    /**
     * Encrypt a supplied String and save it to SharedPreferences
     * Using Android M AES/CBC/PKCS7Padding for secure storage
     * Naive implementation for devices < M
     *
     * @param context Context
     * @param data    String to encrypt
     */
    private void encryptString(Context context, String key, String data) throws
            CertificateException, UnrecoverableEntryException, NoSuchAlgorithmException,
            KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException,
            IOException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        Cipher inCipher;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Creates the AES key for this alias on first use; below M the method returns null,
            // and this branch never runs there.
            SecretKey secret = getSecretKey(key);
            if (secret != null) {
                inCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // No IV is supplied, so the provider picks a random one. It is read back with
                // getIV and stored next to the ciphertext, and each save gets a new IV.
                inCipher.init(Cipher.ENCRYPT_MODE, secret);
                byte[] iv = inCipher.getIV();
                byte[] encrypted = inCipher.doFinal(data.getBytes());
                String cryptString = Base64.encodeToString(iv, Base64.DEFAULT);
                String encryptString = Base64.encodeToString(encrypted, Base64.DEFAULT);
                // Overwrites the previous IV and ciphertext for this key, so only the latest saved
                // value is kept.
                DataManager.get().setStringPref(context, KEY_INITIAL_VALUE + key, cryptString);
                DataManager.get().setStringPref(context, KEY_ENCRYPTED_STRING + key, encryptString);
            }
        } else {
            // Extract a public key from the Android KeyStore to encrypt AES key for below
            // API level M
            PublicKey publicKey = (PublicKey) getOpenSSLRSAPrivateKey(context,
                    KEY_PUBLIC, key);
            SecretKey aesKey = null;
            try {
                // A new AES key is made on every save below M, so the wrapped key stored later in
                // this method must be replaced along with the ciphertext.
                KeyGenerator kgen = KeyGenerator.getInstance("AES");
                kgen.init(128);
                aesKey = kgen.generateKey();

                if (aesKey != null) {
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
                    cipher.init(Cipher.ENCRYPT_MODE, aesKey);
                    byte[] encrypted = cipher.doFinal(data.getBytes());
                    String encryptString = Base64.encodeToString(encrypted, Base64.DEFAULT);
                    // The IV preference is cleared because ECB uses no IV, and the below-M decrypt
                    // path never reads it.
                    DataManager.get().setStringPref(context, KEY_INITIAL_VALUE + key, null);
                    DataManager.get().setStringPref(context, KEY_ENCRYPTED_STRING + key, encryptString);

                } else {
                    Toast.makeText(context, "Something went wrong! Please try again.",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                // Exceptions here are reported and rethrown, so no new AES key is stored beside
                // older data.
                VtsGeneralUtil.reportToMap(context, "exception", "getPublicKeyException:" + CommonUtils.getStackTrace(ex));
                throw new CryptoException("Unable to save String under key name: " + key);
            }
            // The ciphertext is already stored at this point. This step wraps the AES key with the
            // RSA public key so decryptString can recover it with the private key. A failure here
            // is only reported, and saveString then returns normally.
            if (publicKey != null && aesKey != null) {
                try {
                    // Encrypt the AES key
                    Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",
                            "AndroidOpenSSL");
                    inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                    String aesEncoded = Base64.encodeToString(inputCipher.doFinal(aesKey.getEncoded()), Base64.DEFAULT);
                    DataManager.get().setStringPref(context, PREF_AES_KEY + key, aesEncoded);
                } catch (Exception ex) {
                    VtsGeneralUtil.reportToMap(context, "exception", "cipherException:" + CommonUtils.getStackTrace(ex));
                }
            } else {
                Toast.makeText(context, "Something went wrong! Please try again.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decrypt an encrypted String
     *
     * @param context Context
     * @return decrypted String
     */
    private String decryptString(Context context, String key) throws CertificateException,
            UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException,
            NoSuchProviderException, InvalidAlgorithmParameterException, IOException,
            NoSuchPaddingException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        // Reads and Base64-decodes all three preferences whatever the API level, leaving null for
        // each one that is absent; the branch below then uses only the pieces its path needs.
        String decrypted;
        String initializationVector = DataManager.get().getStringPref(context, KEY_INITIAL_VALUE + key);
        String encrypted = DataManager.get().getStringPref(context, KEY_ENCRYPTED_STRING + key);
        byte[] passInBytes = null;
        if (initializationVector != null) {
            passInBytes = Base64.decode(initializationVector, Base64.DEFAULT);
        }
        byte[] encryptedPassInBytes = null;
        if (encrypted != null) {
            encryptedPassInBytes = Base64.decode(encrypted, Base64.DEFAULT);
        }
        String encrAesKey = DataManager.get().getStringPref(context, PREF_AES_KEY + key);
        byte[] aesKeyBytes = null;
        if (encrAesKey != null) {
            aesKeyBytes = Base64.decode(encrAesKey, Base64.DEFAULT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both the IV and the ciphertext must be present; otherwise the method returns null
            // without touching the keystore.
            if (passInBytes != null && encryptedPassInBytes != null) {
                // If the alias was deleted since the save, this generates a new key. The old
                // ciphertext then fails to decrypt, and retrieveString clears the preferences.
                SecretKey secret = getSecretKey(key);
                if (secret != null) {
                    Cipher outCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    outCipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(passInBytes));
                    // Decodes with the platform default charset to match data.getBytes() in
                    // encryptString, while the below-M path names UTF-8 explicitly.
                    decrypted = new String(
                            outCipher.doFinal(encryptedPassInBytes));
                    return decrypted;
                }
            }
        } else {
            PrivateKey privateKey = null;

            try {
                // Lookup failures are reported and swallowed, so privateKey stays null and the
                // method returns null.
                privateKey = (PrivateKey) getOpenSSLRSAPrivateKey(context,
                        KEY_PRIVATE, key);
            } catch (Exception ex) {
                VtsGeneralUtil.reportToMap(context, "exception", "getOpenSSLRSAPrivateKeyException:" + CommonUtils.getStackTrace(ex));
            }

            if (privateKey != null && aesKeyBytes != null) {
                Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                output.init(Cipher.DECRYPT_MODE, privateKey);

                // Unwraps the stored AES key with RSA, then uses the raw bytes as an AES key for
                // the ECB decryption below.
                byte[] aesKey = output.doFinal(aesKeyBytes);
                SecretKeySpec key1 = new SecretKeySpec(aesKey, 0, aesKey.length, "AES");

                Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
                c.init(Cipher.DECRYPT_MODE, key1);
                if (encryptedPassInBytes != null) {
                    byte[] bytes = c.doFinal(encryptedPassInBytes);
                    decrypted = new String(bytes, "UTF-8");
                    return decrypted;
                } else {
                    // Reached when a wrapped key exists but no ciphertext does; the method then
                    // falls through and returns null.
                    Toast.makeText(context, "Something went wrong! Please try again.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        return null;
    }

    /**
     * Delete a String from the Android Keystore
     *
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    private void deleteStringFromKeystore(String key) throws KeyStoreException,
            CertificateException,
            NoSuchAlgorithmException, IOException {
        // An AndroidKeyStore instance must be loaded, here with a null parameter, before entries
        // can be deleted or read.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Remove a String from the Android Keystore
        ks.deleteEntry(key);
    }

    /**
     * Generates AES key if necessary and returns it
     *
     * @return SecretKey
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws CertificateException
     * @throws IOException
     * @throws UnrecoverableKeyException
     */
    private SecretKey getSecretKey(String key) throws KeyStoreException,
            NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, CertificateException, IOException,
            UnrecoverableKeyException {
        // Generates the key only when the alias is missing, so repeated calls reuse one key per
        // alias.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Generate the AES key
            if (!ks.containsAlias(key)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
                // Set the alias of the entry in Android KeyStore where the key will appear
                // and the constrains (purposes) in the constructor of the Builder
                keyGenerator.init(new KeyGenParameterSpec.Builder(key,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(userAuthenticationRequired)
                        .build());
                keyGenerator.generateKey();
            }
            // AndroidKeyStore entries are read with a null password.
            return (SecretKey) ks.getKey(key, null);
        } else {
            return null;
        }
    }

    /**
     * Returns the public or private half of the RSA pair under this alias, and only below M; on M
     * and above it returns null. A missing pair is generated with a self-signed subject, serial 1
     * and a validity of 30 years from now. If reading a pre-existing pair fails, the entry is
     * deleted and the method calls itself once. That call regenerates the pair, which sets result
     * to true or false, so it cannot recurse again. Any AES keys wrapped with the deleted pair can
     * no longer be unwrapped.
     */
    private static Key getOpenSSLRSAPrivateKey(final Context context, String type, String key)
            throws InvalidAlgorithmParameterException, KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException,
            NoSuchProviderException, UnrecoverableEntryException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // null means the key pair already existed before this call
            Boolean result = null;
            if (!ks.containsAlias(key)) {
                try {
                    KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA",
                            "AndroidKeyStore");
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.YEAR, 30);
                    kpGenerator.initialize(new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(key)
                            .setSubject(new X500Principal("CN=FOO, O=MOBI, C=LEBANON"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build());
                    kpGenerator.generateKeyPair();
                    result = true;
                } catch (Exception ex) {
                    // A failed generation leaves no entry, so the read below fails. result is not
                    // null, so the method skips the retry and returns null.
                    result = false;
                    VtsGeneralUtil.reportToMap(context, "exception", "generateKeyPairException:" + CommonUtils.getStackTrace(ex));
                }
            }
            if (type.equals(KEY_PUBLIC)) {
                try {
                    // A missing entry gives null, which fails at the dereference, and a
                    // non-private-key entry fails at the cast. Both land in the catch.
                    KeyStore.PrivateKeyEntry prkeyEntry = (KeyStore.PrivateKeyEntry)
                            ks.getEntry(key, null);
                    PublicKey pub = prkeyEntry.getCertificate().getPublicKey();
                    return pub;
                } catch (Exception ex) {
                    VtsGeneralUtil.reportToMap(context, "exception", "getPublicKeyException:" + CommonUtils.getStackTrace(ex));
                    if (result == null){
                        // Retries only when the pair existed before this call; a pair just
                        // generated, or one whose generation failed, is not retried.
                        ks.deleteEntry(key);
                        return getOpenSSLRSAPrivateKey(context, type, key);
                    }
                }
            } else {
                try {
                    KeyStore.PrivateKeyEntry prkeyEntry = (KeyStore.PrivateKeyEntry) ks
                            .getEntry(key, null);
                    PrivateKey priv = prkeyEntry.getPrivateKey();
                    return priv;
                } catch (Exception ex) {
                    VtsGeneralUtil.reportToMap(context, "exception", "getPrivateKeyException:" + CommonUtils.getStackTrace(ex));
                    if (result == null){
                        ks.deleteEntry(key);
                        return getOpenSSLRSAPrivateKey(context, type, key);
                    }
                }
            }
        }
        // Reached on M and above, and below M whenever a read fails for a pair this call generated
        // or failed to generate.
        return null;
    }
}
