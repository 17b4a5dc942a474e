/*
 * Encrypts and decrypts strings per name and keeps the results as Base64 text in preferences
 * through DataManager, with the keys held in the AndroidKeyStore. On API 23 (M) and later, a
 * per-name AES key is created in the keystore on first use and encrypts in CBC mode with PKCS7
 * padding; the IV and the ciphertext are stored under two prefixed preference names. Below M, each
 * save creates a fresh 128-bit AES key and encrypts in ECB mode. That AES key is then wrapped with
 * a per-name RSA key pair from the keystore and stored under a third preference name. saveString,
 * retrieveString and deleteString are the package-level entry points and turn every checked crypto
 * exception into a CryptoException, and getInstance hands out one lazily created instance.
 */
package mobi.ixtevan.mdeswrapper.sdk;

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

import mobi.ixtevan.hcebasewrapper.util.CryptoException;

public class KeystoreHelper {

    /**
     * Prefixes for preference names: the stored key is prefix plus name, so for the name "token"
     * the ciphertext sits under "encrypted_stringtoken" and the IV under "initial_valuetoken".
     */
    private static final String KEY_ENCRYPTED_STRING = "encrypted_string";
    private static final String KEY_INITIAL_VALUE = "initial_value";
    private static final String KEY_PUBLIC = "public";
    private static final String KEY_PRIVATE = "private";
    /**
     * Prefix for the RSA-wrapped AES key, which only the below-M path writes and reads.
     */
    private static final String PREF_AES_KEY = "prefs_aes_key";
    private static KeystoreHelper instance;
    private String companyName, organization, country;
    /**
     * Passed to setUserAuthenticationRequired when the M-and-later AES key is generated, so it
     * only affects keys created after it is set; getInstance sets it to false.
     */
    private boolean userAuthenticationRequired;

    private KeystoreHelper(String cn, String on, String ctry, boolean req) {
        companyName = cn;
        organization = on;
        country = ctry;
        userAuthenticationRequired = req;
    }

    /**
     * The first call builds the instance with fixed values, and every later call returns that same
     * object.
     */
    public static KeystoreHelper getInstance() {


        if (instance == null) {
            instance = new KeystoreHelper("EXAMPLECO", "exampleorg", "Lebanon", false);
        }

        return instance;
    }

    /**
     * A null context or name returns without doing anything. Any crypto or keystore failure
     * surfaces as CryptoException, with the name in the message.
     */
    void saveString(Context mContext, String name, String secret) {
        if (mContext == null || name == null) {
            return;
        }
        try {
            encryptString(mContext, name, secret);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidKeyException | UnrecoverableEntryException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchProviderException | BadPaddingException | KeyStoreException | IllegalBlockSizeException e) {
            throw new CryptoException("Unable to save String under key name: " + name);
        }
    }

    /**
     * Returns null for a null context or name, and also when decryptString finds no usable stored
     * values for this name.
     */
    String retrieveString(Context mContext, String name) {
        if (mContext == null || name == null) {
            return null;
        }
        try {
            return decryptString(mContext, name);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidKeyException | UnrecoverableEntryException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchProviderException | BadPaddingException | KeyStoreException | IllegalBlockSizeException e) {
            throw new CryptoException("Unable to retrieve String under key name: " + name);

        }

    }

    /**
     * Removes only the keystore entry whose alias equals name; the preference values written by
     * saveString are left as they are.
     */
    void deleteString(String name) {
        if (name == null) {
            return;
        }
        try {
            deleteStringFromKeystore(name);
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            throw new CryptoException("Unable to delete String under key name: " + name);

        }
    }

    private void encryptString(Context mContext, String name, String secret) throws CertificateException,
            UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException,
            InvalidAlgorithmParameterException, IOException, NoSuchPaddingException, BadPaddingException,
            IllegalBlockSizeException, InvalidKeyException {
        byte[] initializationVector, encryptedString;
        String iVector, eString;

        // The API level picks the scheme, and decryptString must make the same choice, because
        // values written by one branch cannot be read by the other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getSecretKey generates the AES key if the alias does not exist yet, so the first
            // save for a name also creates its key.
            final SecretKey secretKey = getSecretKey(name);
            if (secretKey != null) {
                Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // No IV is passed in. The key was built with randomized encryption required, so
                // the provider picks a random IV, which must be read back and stored because
                // decryption cannot work without it.
                c.init(Cipher.ENCRYPT_MODE, secretKey);

                initializationVector = c.getIV();
                // getBytes uses the platform default charset, while the below-M decrypt path
                // decodes with UTF-8.
                encryptedString = c.doFinal(secret.getBytes());

                iVector = Base64.encodeToString(initializationVector, Base64.DEFAULT);
                eString = Base64.encodeToString(encryptedString, Base64.DEFAULT);

                // Each save overwrites the IV and ciphertext kept for this name, so only the
                // latest secret can be read back.
                DataManager.get().setPref(mContext, KEY_INITIAL_VALUE + name, iVector);
                DataManager.get().setPref(mContext, KEY_ENCRYPTED_STRING + name, eString);
            }
        } else {
            // Despite the method name, passing KEY_PUBLIC returns the RSA public key. The key pair
            // is generated under the alias name on first use.
            PublicKey pubKey = (PublicKey) getOpenSSLRSAPrivateKey(mContext, KEY_PUBLIC, name);
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            // A new random AES key is made on every save, so the wrapped key stored at the end
            // replaces the one from the previous save.
            kgen.init(128);
            SecretKey key = kgen.generateKey();
            Cipher cipher;
            if (key != null) {
                // ECB mode uses no IV, which is why the IV preference is set to null instead of
                // keeping a value left from an earlier save.
                cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] encodedBytes = cipher.doFinal(secret.getBytes());
                eString = Base64.encodeToString(encodedBytes, Base64.DEFAULT);
                DataManager.get().setPref(mContext, KEY_INITIAL_VALUE + name, null);
                DataManager.get().setPref(mContext, KEY_ENCRYPTED_STRING + name, eString);

            } else {
                Toast.makeText(mContext, "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();
            }

            if (pubKey != null) {
                // Encrypt the AES key with the RSA public key
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                cipher.init(Cipher.ENCRYPT_MODE, pubKey);

                // RSA with PKCS1 padding wraps the raw AES key bytes; the output is as long as the
                // RSA modulus, not 16 bytes.
                byte[] encrypted = cipher.doFinal(key.getEncoded());
                eString = Base64.encodeToString(encrypted, Base64.DEFAULT);
                // The wrapped key is stored as Base64 so decryptString can recover the AES key
                // using the keystore private key.
                DataManager.get().setPref(mContext, PREF_AES_KEY + name, eString);

            } else {
                Toast.makeText(mContext, "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * All three preferences are read before the API-level branch. A missing preference becomes a
     * null byte array and leads to a null return instead of an exception.
     */
    private String decryptString(Context mContext, String name)
            throws CertificateException, UnrecoverableEntryException,
            NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException,
            InvalidAlgorithmParameterException, IOException, NoSuchPaddingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] initializationVector, encryptedString;
        String iVector, eString;
        String decryptedString;

        iVector = DataManager.get().getPref(mContext, KEY_INITIAL_VALUE + name, null);
        eString = DataManager.get().getPref(mContext, KEY_ENCRYPTED_STRING + name, null);

        initializationVector = iVector != null ? Base64.decode(iVector, Base64.DEFAULT) : null;

        encryptedString = eString != null ? Base64.decode(eString, Base64.DEFAULT) : null;
        String encDecKey = DataManager.get().getPref(mContext, PREF_AES_KEY + name, null);

        byte[] encodedEncDecKey = encDecKey != null ? Base64.decode(encDecKey, Base64.DEFAULT) : null;
        Cipher c;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both the IV and the ciphertext are required; if either is missing, control falls
            // through to the final null return.
            if (initializationVector != null && encryptedString != null) {
                // If the alias was removed by deleteString, this call creates a fresh key that did
                // not produce the stored ciphertext, so decryption fails or yields wrong bytes.
                final SecretKey secretKey = getSecretKey(name);
                if (secretKey != null) {
                    c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(
                            initializationVector));

                    decryptedString = new String(c.doFinal(encryptedString));
                    return decryptedString;
                }
            }
        } else {
            // Passing anything other than KEY_PUBLIC, here KEY_PRIVATE, returns the private key of
            // the pair that wrapped the AES key.
            PrivateKey privateKey = (PrivateKey) getOpenSSLRSAPrivateKey(mContext, KEY_PRIVATE, name);
            byte[] key;
            SecretKeySpec k;

            if (privateKey != null && encodedEncDecKey != null) {
                // Decrypt the AES key with the RSA private key
                c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                c.init(Cipher.DECRYPT_MODE, privateKey);

                byte[] decrypted = c.doFinal(encodedEncDecKey);
                // The unwrapped bytes are the raw AES key written at save time, rebuilt as an AES
                // key specification.
                k = new SecretKeySpec(decrypted, 0, decrypted.length, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
                cipher.init(Cipher.DECRYPT_MODE, k);

                if (encryptedString != null) {
                    key = cipher.doFinal(encryptedString);
                    decryptedString = new String(key, "UTF-8");
                    return decryptedString;

                } else {
                    Toast.makeText(mContext, "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Reached when a required preference or key is missing, or when the M-and-later key lookup
        // returns null.
        return null;

    }

    private void deleteStringFromKeystore(String name) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore has to be loaded, with a null parameter, before any entry can be
        // read or deleted.
        keyStore.load(null);
        keyStore.deleteEntry(name);
    }

    /**
     * Returns the AES key stored under the alias keyName and creates it first if needed. Below M
     * it returns null, and callers only use it inside their M branch.
     */
    private SecretKey getSecretKey(String keyName) throws KeyStoreException,
            NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, CertificateException, IOException,
            UnrecoverableKeyException {

        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        KeyGenerator keyGenerator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The key is only generated when the alias is absent, so repeated calls for the same
            // name reuse one key and earlier ciphertext stays readable.
            if (!keyStore.containsAlias(keyName)) {
                keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(
                        keyName,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(userAuthenticationRequired)
                        .build());
                keyGenerator.generateKey();
            }

            // AndroidKeyStore entries have no password, so null is passed.
            return (SecretKey) keyStore.getKey(keyName, null);
        } else {
            return null;
        }
    }

    /**
     * Works only below M and returns null on later versions. The type argument chooses the public
     * key for "public" and the private key for any other value.
     */
    private static Key getOpenSSLRSAPrivateKey(Context context, String type, String keyName) throws InvalidAlgorithmParameterException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, UnrecoverableEntryException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Generate the RSA key pairs
            if (!ks.containsAlias(keyName)) {
                // The pair is generated inside the AndroidKeyStore under the alias keyName, and
                // only when that alias is not already present.
                KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                // Generate a key pair for encryption
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The self-signed certificate is valid from now until 30 years from now.
                end.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyName)
                        .setSubject(new X500Principal("CN=EXAMPLECO, O=EXAMPLEORG, C=LEBANON"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                kpGenerator.initialize(spec);
                kpGenerator.generateKeyPair();
            }
            // The public key is taken from the certificate of the private key entry, and the
            // private key straight from the entry.
            if (type.equals(KEY_PUBLIC)) {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(keyName, null);
                return privateKeyEntry.getCertificate().getPublicKey();
            } else {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(keyName, null);

                return privateKeyEntry.getPrivateKey();
            }
        } else {
            return null;
        }
    }
}
