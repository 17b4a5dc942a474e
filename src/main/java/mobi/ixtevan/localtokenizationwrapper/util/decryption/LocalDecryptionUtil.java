/*
 * Decrypts JWE payloads with an RSA private key from the Android Keystore and shapes each result.
 * The ICC key loses its first byte, transaction history and token keep only their digits, and the
 * SUK payload is read as hex. getRSACipherFromPersoData supplies the private key that callers then
 * pass into the getters. The remaining helpers handle URL-safe Base64 with '.' padding, hex
 * decoding, AES-GCM decryption, joining strings and JWS signature checking.
 */
package mobi.ixtevan.localtokenizationwrapper.util.decryption;

import android.util.Base64;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSAVerifier;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Arrays;

import mobi.ixtevan.localtokenizationwrapper.sdk.exception.CryptoException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.UrlBase64;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDecryptionUtil {

    /**
     * Loads the entry under alias "device_enc_key_local"; keystore, load and entry failures become
     * CryptoException.
     */
    public static PrivateKey getRSACipherFromPersoData() {
        try {
            KeyStore mKS = KeyStore.getInstance("AndroidKeyStore");
            mKS.load(null);
            KeyStore.PrivateKeyEntry rsaEntry = (KeyStore.PrivateKeyEntry)mKS.getEntry("device_enc_key_local", null);
            return rsaEntry.getPrivateKey();
        } catch(KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new CryptoException("Unable to get RSA cipher from Perso Data");
        }
    }

    /**
     * Returns null when either argument is null or the JWE cannot be parsed or decrypted. For
     * example, a 17-byte payload yields a 16-byte key.
     */
    public static byte[] getICCKeyFromEncICCKeyInfo(PrivateKey privKey, String encIccKeyInfo) {
        byte[] iccKey = null;
        if(privKey!=null && encIccKeyInfo!=null) {
            byte[] bytes = getDataFromEncryptedData(privKey, encIccKeyInfo);
            if(bytes!=null) {
                iccKey = Arrays.copyOfRange(bytes, 1, bytes.length); // leading byte is skipped
            }
        }
        return iccKey;
    }

    public static String getTransactionHistoryFromEncTransactionInfo(PrivateKey rsaCipher, String encTransactionInfo) {
        if(rsaCipher!=null && encTransactionInfo!=null) {
            byte[] bytes = getDataFromEncryptedData(rsaCipher, encTransactionInfo);
            if(bytes!=null) {
                // Drops every run of non-digits, for example a payload of {"v":"12-34"} becomes
                // "1234".
                return new String(bytes).replaceAll("\\D+","");
            }
        }
        return null;
    }

    public static String getTokenFromEncTokenInfo(PrivateKey rsaCipher, String encTokenInfo) {
        if(rsaCipher!=null && encTokenInfo!=null) {
            byte[] bytes = getDataFromEncryptedData(rsaCipher, encTokenInfo);
            if(bytes!=null) {
                return new String(bytes).replaceAll("\\D+","");
            }
        }
        return null;
    }

    /**
     * Returns null for null arguments or a failed decryption; otherwise returns the decrypted
     * payload read as hex.
     */
    public static byte[] getSukKey(PrivateKey rsaCipher, String encKeyInfo) {
        if(rsaCipher!=null && encKeyInfo!=null) {
            return getSukFromEncryptedData(rsaCipher, encKeyInfo);
        }
        return null;
    }

    /**
     * Removes the "enc" field from the header, re-encodes it and rejoins the parts so the input
     * parses as a JWS. It then checks the signature with the public key from the certificate of
     * alias "device_enc_key". Any listed exception gives false.
     */
    private static boolean verifyEncData(String encData) {
        try {
            String[] chunks = encData.split("\\.");
            byte[] chunkHeader = Base64.decode(chunks[0], Base64.DEFAULT);
            JSONObject jsonObject = new JSONObject(new String(chunkHeader));
            jsonObject.remove("enc");
            chunks[0] = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT);

            encData = join(".", chunks);

            JWSObject jwsObject = JWSObject.parse(encData);

            KeyStore mKS = KeyStore.getInstance("AndroidKeyStore");
            mKS.load(null);
            KeyStore.PrivateKeyEntry rsaEntry = (KeyStore.PrivateKeyEntry)mKS.getEntry("device_enc_key", null);
            Certificate cert = rsaEntry.getCertificate();
            PublicKey pubKey = cert.getPublicKey();
            return jwsObject.verify(new RSASSAVerifier((RSAPublicKey) pubKey));
        } catch(ParseException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | CertificateException | IOException | JOSEException | JSONException e) {
            return false;
        }
    }

    /**
     * Parse and decryption failures return null instead of throwing, which is why the public
     * getters check for null.
     */
    private static byte[] getDataFromEncryptedData(PrivateKey rsaCipher, String encData) {
        try {
            JWEObject jweObject = JWEObject.parse(encData);
            jweObject.decrypt(new RSADecrypter(rsaCipher));
            return jweObject.getPayload().toBytes();
        } catch(ParseException | JOSEException e) {
            return null;
        }
    }

    private static byte[] getSukFromEncryptedData(PrivateKey rsaCipher, String encData) {
        try {
            JWEObject jweObject = JWEObject.parse(encData);
            jweObject.decrypt(new RSADecrypter(rsaCipher));
            // The payload text is expected to be hex, for example "0aff" becomes the bytes 0x0a
            // and 0xff.
            return hexToBytes(jweObject.getPayload().toString());
        } catch(ParseException | JOSEException e) {
            return null;
        }
    }

    /**
     * Each pair of characters gives one byte, with the high nibble first. The input needs an even
     * length, because the loop always reads charAt(i+1).
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Null or empty input gives an empty array. Otherwise the input is padded with '.' to a
     * multiple of four, since UrlBase64 uses '.' as its pad character. For example, length 6 gives
     * 6 % 4 = 2, so two dots are added; length 8 gives nPad 4, which is reset to 0.
     */
    static byte[] base64Decode(String base64UrlValue) {
        if(base64UrlValue==null || base64UrlValue.length()==0) {
            return new byte[0];
        }
        int nPad = 4 - (base64UrlValue.length() % 4);
        if (nPad == 4) {
            nPad = 0;
        }
        StringBuilder sb = new StringBuilder(base64UrlValue);
        for (int i=0;i<nPad;i++) {
            sb.append(".");
        }
        base64UrlValue = sb.toString();
        return UrlBase64.decode(base64UrlValue.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Strips up to two trailing '.' pad characters. For example, one input byte encodes to four
     * characters ending in "..", which become two.
     */
    public static String base64Encode(byte[] data) {
        String base64 = new String(UrlBase64.encode(data), StandardCharsets.UTF_8);
        int len = base64.length();
        if (len > 2) {
            int inserted = 0;
            if (base64.charAt(len - 1) == '.') {
                inserted++;
            }

            if (base64.charAt(len - 2) == '.') {
                inserted++;
            }

            if (inserted > 0) {
                base64 = base64.substring(0, len - inserted);
            }
        }

        return base64;
    }

    /**
     * Runs AES-GCM with a 128-bit tag and no associated data. The tag is appended after the
     * ciphertext because the GCM cipher reads the tag from the end of its input when decrypting.
     */
    private static byte[] decryptData(byte[] aesKey, byte[] castedIV, byte[] encryptedData, byte[] aesTag) throws InvalidCipherTextException {


        GCMBlockCipher aesGCM = new GCMBlockCipher(new AESFastEngine());

        AEADParameters aesAADParams = new AEADParameters(new KeyParameter(aesKey), 128, castedIV, null); // no associated data

        aesGCM.init(false, aesAADParams);


        byte[] aesGCMCiphertext = encryptedData;

        byte[] cipherinput = new byte[aesGCMCiphertext.length + aesTag.length];

        System.arraycopy(aesGCMCiphertext, 0, cipherinput, 0, aesGCMCiphertext.length);

        System.arraycopy(aesTag, 0, cipherinput, aesGCMCiphertext.length, aesTag.length);


        // decipher, which will verify the authenticity of the encrypted key while decrypting


        byte[] ciphertextBytes = new byte[aesGCM.getOutputSize(cipherinput.length)];

        int cipherLen = aesGCM.processBytes(cipherinput, 0, cipherinput.length, ciphertextBytes, 0);

        // Checks the tag and throws InvalidCipherTextException if it does not match. The output
        // length from getOutputSize equals the ciphertext length without the tag.
        aesGCM.doFinal(ciphertextBytes, cipherLen);


        return ciphertextBytes;

    }

    /**
     * Puts the separator only between elements, and returns "" for a null or empty array.
     */
    private static String join(String s, String[] array) {
        if (array == null || array.length <= 0)
            return "";

        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < array.length; ++i) {
            buffer.append(array[i]);

            if (i != (array.length - 1))
                buffer.append(s);
        }

        return buffer.toString();
    }
}
