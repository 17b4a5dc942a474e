/*
 * Encrypts strings under a key name and keeps the ciphertext in preferences through DataManager,
 * while the keys themselves live in the Android Keystore. On API 23 and up, one keystore AES key
 * per alias encrypts in CBC mode, and the IV and ciphertext are stored as two preference entries.
 * Below API 23, each save makes a fresh AES key and encrypts with it, then wraps that key with an
 * RSA key pair held in the keystore and stores the wrapped key as a third entry. decryptString
 * reads the same entries and takes the same version branch. The package-level methods saveString,
 * retrieveString and deleteString turn checked crypto and I/O exceptions into CryptoException.
 */
package mobi.ixtevan.localtokenizationwrapper.util.data;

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

import mobi.ixtevan.localtokenizationwrapper.sdk.exception.CryptoException;

@SuppressWarnings("unused")
public class KeystoreHelper {

    /**
     * Preference names are a prefix joined directly to the key name, for example
     * "encrypted_string" plus "pin" gives "encrypted_stringpin".
     */
    private static final String KEY_ENCRYPTED_STRING = "encrypted_string";
    private static final String KEY_INITIAL_VALUE = "initial_value";
    private static final String KEY_PUBLIC = "public";
    private static final String KEY_PRIVATE = "private";
    private static final String PREF_AES_KEY = "prefs_aes_key";

    private String companyName;
    private String organization;
    private String country;
    /**
     * Passed to the keystore key spec in getSecretKey, so it only affects keys created on the API
     * 23+ path.
     */
    private boolean userAuthenticationRequired;

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static KeystoreHelper instance;

    private KeystoreHelper(String companyName, String organization, String country, boolean userAuthenticationRequired) {
        this.companyName = companyName;
        this.organization = organization;
        this.country = country;
        this.userAuthenticationRequired = userAuthenticationRequired;
    }

    public static KeystoreHelper getInstance() {
        if(instance==null) {
            instance = new KeystoreHelper("ACME", "example", "Lebanon", false);
        }
        return instance;
    }

    /**
     * Returns without doing anything when the context or key name is null, and throws
     * CryptoException if any step of encryption or storage fails.
     */
    void saveString(Context mContext, String keyName, String stringToSave) {
        if(mContext==null || keyName==null) {
            return;
        }
        try {
            encryptString(mContext, keyName, stringToSave);
        } catch(IOException | CertificateException | NoSuchAlgorithmException | InvalidKeyException | UnrecoverableEntryException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchProviderException | BadPaddingException | KeyStoreException | IllegalBlockSizeException e) {
            throw new CryptoException("Unable to save String under key name: "+keyName);
        }
    }

    /**
     * Returns null for a null context or key name, and also when decryptString finds nothing it
     * can decrypt; crypto failures become CryptoException.
     */
    String retrieveString(Context mContext, String keyName) {
        if(mContext==null || keyName==null) {
            return null;
        }
        try {
            return decryptString(mContext, keyName);
        } catch(IOException | CertificateException | NoSuchAlgorithmException | InvalidKeyException | UnrecoverableEntryException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchProviderException | BadPaddingException | KeyStoreException | IllegalBlockSizeException e) {
            throw new CryptoException("Unable to retrieve String under key name: "+keyName);
        }
    }

    /**
     * Removes only the keystore entry with this alias. On API 23+, the next save under the name
     * then generates a new key.
     */
    void deleteString(String keyName) {
        if(keyName==null) {
            return;
        }
        try {
            deleteStringFromKeystore(keyName);
        } catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            throw new CryptoException("Unable to delete String under key name: "+keyName);
        }
    }

    /**
     * Both branches write their output under the same key-name-based preference entries, so
     * decryptString has to take the same branch that was used for encryption.
     */
    private void encryptString(Context mContext, String keyName, String stringToEncrypt) throws CertificateException, UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getSecretKey creates the keystore key on first use, so the first save for a name
            // also sets up its key.
            SecretKey secretKey = getSecretKey(keyName);
            if (secretKey != null) {
                Cipher inputCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // No IV is passed in, so the cipher generates a fresh one. getIV reads it back so
                // it can be stored, because decryption needs that exact IV.
                inputCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] initValueString = inputCipher.getIV();
                // Uses the platform default charset; the API 23+ branch of decryptString decodes
                // with the default charset as well.
                byte[] encryptedString = inputCipher.doFinal(stringToEncrypt.getBytes());

                String initValueStringFinal = Base64.encodeToString(initValueString, Base64.DEFAULT);
                String encryptedStringFinal = Base64.encodeToString(encryptedString, Base64.DEFAULT);

                // Writing both entries every time replaces whatever IV and ciphertext were stored
                // under this name before.
                DataManager.get().setPref(mContext, KEY_INITIAL_VALUE + keyName, initValueStringFinal);
                DataManager.get().setPref(mContext, KEY_ENCRYPTED_STRING + keyName, encryptedStringFinal);
            }
        } else {
            // Creates the RSA pair for this alias if it is missing, and returns the public key
            // taken from the pair's certificate.
            PublicKey publicKey = (PublicKey) getOpenSSLRSAPrivateKey(mContext, KEY_PUBLIC, keyName);

            // A new 128-bit AES key is made on every save, so the wrapped key stored below always
            // belongs to the latest ciphertext.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128);
            SecretKey secretKey = keyGenerator.generateKey();

            if (secretKey != null) {
                Cipher mAESCipher = Cipher.getInstance("AES/ECB/PKCS7Padding",
                        "BC");

                mAESCipher.init(Cipher.ENCRYPT_MODE, secretKey);

                String encryptedString = Base64.encodeToString(
                        mAESCipher.doFinal(stringToEncrypt.getBytes()),
                        Base64.DEFAULT);

                // Save encrypted value
                DataManager.get().setPref(mContext, KEY_INITIAL_VALUE + keyName, null);
                // The IV entry is set to null because this mode uses no IV; decryptString's pre-23
                // branch does not read it.
                DataManager.get().setPref(mContext, KEY_ENCRYPTED_STRING + keyName, encryptedString);
            } else
                Toast.makeText(mContext, "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();

            if (publicKey != null) {
                // Wraps the raw 16-byte AES key with the RSA public key so that only the keystore
                // private key can recover it.
                Cipher mAESKey = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                mAESKey.init(Cipher.ENCRYPT_MODE, publicKey);
                String encryptedKeyBase64 = Base64.encodeToString(mAESKey.doFinal(secretKey.getEncoded()), Base64.DEFAULT);
                DataManager.get().setPref(mContext, PREF_AES_KEY + keyName, encryptedKeyBase64);
            } else
                Toast.makeText(mContext, "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads all three entries first and Base64-decodes whichever are present. The branch that
     * matches the running API level then decides which of them it needs.
     */
    private String decryptString(Context mContext, String keyName) throws CertificateException, UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        String initValueString = DataManager.get().getPref(mContext, KEY_INITIAL_VALUE + keyName, null);
        String encryptedString = DataManager.get().getPref(mContext, KEY_ENCRYPTED_STRING + keyName, null);

        byte[] initValueStringBase64 = null, encryptedStringBase64 = null, encrypted_key = null;

        if (initValueString != null)
            initValueStringBase64 = Base64.decode(initValueString, Base64.DEFAULT);
        if (encryptedString != null)
            encryptedStringBase64 = Base64.decode(encryptedString, Base64.DEFAULT);

        String encryptedKey = DataManager.get().getPref(mContext, PREF_AES_KEY + keyName, null);
        if (encryptedKey != null)
            encrypted_key = Base64.decode(encryptedKey, Base64.DEFAULT);

        // Begin Decryption Process
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The API 23+ branch needs both the IV and the ciphertext, and returns null when
            // either is missing.
            if (initValueStringBase64 != null && encryptedStringBase64 != null) {
                SecretKey secretKey = getSecretKey(keyName);
                if (secretKey != null) {
                    Cipher outputCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

                    // The IV must be the one stored by encryptString; with a different IV, the
                    // first block or the padding check fails.
                    outputCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(initValueStringBase64));
                    return new String(outputCipher.doFinal(encryptedStringBase64));
                }
            }
        } else {
            // Below API 23, this call also creates the key pair if the alias is missing.
            PrivateKey privateKey = (PrivateKey) getOpenSSLRSAPrivateKey(mContext, KEY_PRIVATE, keyName);

            if (privateKey != null && encrypted_key != null) {
                Cipher mAESKey = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                mAESKey.init(Cipher.DECRYPT_MODE, privateKey);
                // Unwraps the stored AES key bytes, which then rebuild the key that encrypted the
                // string.
                byte[] encodedAESKey = mAESKey.doFinal(encrypted_key);
                SecretKey secretKey = new SecretKeySpec(encodedAESKey, 0, encodedAESKey.length, "AES");

                Cipher mAESCipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
                mAESCipher.init(Cipher.DECRYPT_MODE, secretKey);

                if (encryptedStringBase64 != null) {
                    byte[] decryptedString = mAESCipher.doFinal(encryptedStringBase64);
                    return new String(decryptedString, "UTF-8");
                } else {
                    Toast.makeText(mContext, "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Reached when stored data or a key is missing, so callers get null instead of an
        // exception.
        return null;
    }

    private void deleteStringFromKeystore(String keyName) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore mKS = KeyStore.getInstance("AndroidKeyStore");
        mKS.load(null);
        mKS.deleteEntry(keyName);
    }

    /**
     * On API 23+, creates an AES key under the alias if none exists, limited to CBC with PKCS7
     * padding and randomized encryption, then loads it from the keystore. Below API 23 it returns
     * null after loading the keystore.
     */
    private SecretKey getSecretKey(String keyName) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertificateException, IOException, UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!keyStore.containsAlias(keyName)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(userAuthenticationRequired)
                        .build());
                keyGenerator.generateKey();
            }
            // Keystore keys take no password, so null is passed.
            return (SecretKey) keyStore.getKey(keyName, null);
        }
        return null;
    }

    /**
     * Returns null on API 23 and up. Otherwise it makes sure an RSA pair exists under the alias,
     * with a serial number of 1 and a certificate valid from now for 30 years, then returns one
     * key of the pair.
     */
    private static Key getOpenSSLRSAPrivateKey(Context context, String what, String keyName) throws InvalidAlgorithmParameterException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, UnrecoverableEntryException {

        KeyStore mKSPublic = KeyStore.getInstance("AndroidKeyStore");
        mKSPublic.load(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return null;
        } else {
            if (!mKSPublic.containsAlias(keyName)) {
                KeyPairGenerator mKeyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);

                mKeyGen.initialize(new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyName)
                        .setSubject(new X500Principal("CN=ACME, O=EXAMPLE, C=LEBANON"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());
                mKeyGen.generateKeyPair();
            }

            // Only KEY_PUBLIC selects the public key; any other value of what returns the private
            // key.
            if (what.equals(KEY_PUBLIC))
                return ((KeyStore.PrivateKeyEntry) mKSPublic.getEntry(keyName, null)).getCertificate().getPublicKey();
            else
                return ((KeyStore.PrivateKeyEntry) mKSPublic.getEntry(keyName, null)).getPrivateKey();

        }
    }

}
