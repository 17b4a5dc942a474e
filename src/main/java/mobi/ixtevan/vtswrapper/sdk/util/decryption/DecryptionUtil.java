/*
 * Turns server-sent JOSE compact strings into plaintext keys, tokens and digit strings.
 * getRSACipherFromPersoData builds an RSA decrypt cipher from the keystore entry "device_enc_key",
 * which DeviceUtil.saveDevicePersoData writes. Callers pass that cipher to the public getters.
 * Each getter parses its string with JWTUtil, unwraps the content key with the RSA cipher and
 * opens AES-GCM data. A null cipher or null input makes a getter return null instead of throwing.
 * Token strings must also pass a SHA256withRSA check against a key built from a string resource,
 * and the base64 helpers use the URL-safe alphabet with '.' padding stripped on encode and
 * restored on decode.
 */
package mobi.ixtevan.vtswrapper.sdk.util.decryption;

import android.content.Context;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import mobi.ixtevan.vtswrapper.R;
import mobi.ixtevan.vtswrapper.sdk.exception.CryptoException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.UrlBase64;

public class DecryptionUtil {

    /**
     * Produces an RSA/PKCS1 cipher already initialised for decryption, so the getters only call
     * doFinal on it. Each doFinal returns the cipher to its initialised state, so one instance can
     * serve several getter calls in sequence.
     */
    public static Cipher getRSACipherFromPersoData() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore takes no stream or password, but load must still run before any
            // entry can be read.
            keyStore.load(null);

            // getEntry returns null when nothing has been saved under this alias, so a missing key
            // surfaces as a NullPointerException on the next line rather than as the
            // CryptoException below.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("device_enc_key", null);
            PrivateKey privateKey = entry.getPrivateKey();

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher;
        } catch (KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException | NoSuchPaddingException | CertificateException | IOException | InvalidKeyException e) {
            throw new CryptoException("Unable to get RSA cipher from Perso Data");
        }

    }

    /**
     * Decrypts the wrapped key and drops its first byte, so a 17-byte plaintext yields a 16-byte
     * key. A zero-length plaintext makes copyOfRange throw IllegalArgumentException, because its
     * start of 1 exceeds its end of 0. RSA padding errors and failed GCM tag checks are rethrown
     * as CryptoException.
     */
    public static byte[] getICCKeyFromEncICCKeyInfo(Cipher rsaCipher, String encKeyInfo) {
        try {
            byte[] key = null;
            if (rsaCipher != null && encKeyInfo != null) {
                byte[] encKey = getDataFromEncryptedData(rsaCipher, encKeyInfo);
                if (encKey != null) {
                    key = Arrays.copyOfRange(encKey, 1, encKey.length);
                }
            }
            return key;
        } catch (BadPaddingException | IllegalBlockSizeException | InvalidCipherTextException e) {
            throw new CryptoException("Unable to get key from encKeyInfo");
        }
    }

    /**
     * Accepts either a JWS or a JWE with no signature check, decrypts it, decodes the bytes with
     * the platform default charset and keeps only the digits. For example "12-34 56" becomes
     * "123456", and a plaintext with no digits becomes "".
     */
    public static String getTransactionHistoryFromEncTransactionfo(Cipher rsaCipher, String encTransactionInfo) {
        try {
            String transactionHistory = null;
            if (rsaCipher != null && encTransactionInfo != null) {
                byte[] transHistory = getDataFromEncryptedData(rsaCipher, encTransactionInfo);
                if (transHistory != null) {
                    transactionHistory = new String(transHistory).replaceAll("\\D+","");
                }
            }
            return transactionHistory;
        } catch (BadPaddingException | IllegalBlockSizeException | InvalidCipherTextException e) {
            throw new CryptoException("Unable to get transactionHistory from encTransactionInfo ");
        }
    }

    /**
     * Unlike the other getters, only a JWS whose signature verifies is decrypted. A JWE or a bad
     * signature leaves the result null. Wrong segment counts raise RuntimeException from JWTUtil,
     * which propagates unwrapped.
     */
    public static String getTokenFromEncTokenInfo(Context context, Cipher rsaCipher, String tokenInfo) {
        try {
            String token = null;
            if (rsaCipher != null && tokenInfo != null) {
                if(verifyEncData(context, tokenInfo)) {
                    byte[] tokenValue = getDataFromEncryptedData(rsaCipher, tokenInfo);
                    if (tokenValue != null) {
                        token = new String(tokenValue).replaceAll("\\D+", "");
                    }
                }
            }
            return token;
        } catch (BadPaddingException | IllegalBlockSizeException | InvalidCipherTextException e) {
            throw new CryptoException("Unable to get token from encTokenInfo");
        }
    }

    /**
     * Same derivation as getICCKeyFromEncICCKeyInfo: decrypt, then drop the leading byte, with the
     * same null and zero-length behaviour.
     */
    public static byte[] getKeyFromEncKeyInfo(Cipher rsaCipher, String encKeyInfo) {
        try {
            byte[] key = null;
            if (rsaCipher != null && encKeyInfo != null) {
                byte[] encKey = getDataFromEncryptedData(rsaCipher, encKeyInfo);
                if (encKey != null) {
                    key = Arrays.copyOfRange(encKey, 1, encKey.length);
                }
            }
            return key;
        } catch (BadPaddingException | IllegalBlockSizeException | InvalidCipherTextException e) {
            throw new CryptoException("Unable to get key from encKeyInfo");
        }
    }

    /**
     * Checks the signature over the header and payload segments exactly as they appear in the
     * compact string, joined by '.'. The signature segment is URL-safe base64-decoded before the
     * check. The three listed exceptions turn into false instead of an error.
     */
    private static boolean verifyEncData(Context context, String jws) {
        try {
            JWTUtil.JWTObject jwtObject = JWTUtil.parse(jws);
            if(jwtObject instanceof JWTUtil.JWSData) {
                JWTUtil.JWSData signedJWS = (JWTUtil.JWSData) jwtObject;
                RSAPublicKey verifyPublicKey = (RSAPublicKey) generateRsaPublicKey(context);

                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initVerify(verifyPublicKey);
                sig.update((signedJWS.getHeaderJsonEncoded() + "." + signedJWS.getPayload()).getBytes());
                boolean verifySignature = sig.verify(base64Decode(signedJWS.getSignature()));
                return verifySignature;
            } else {
                return false;
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            return false;
        }

    }

    /**
     * A JWS here is only a wrapper: its payload decodes to a nested five-part JWE, and this path
     * does no signature check. Segment 1 is the RSA-wrapped content key, 2 the GCM nonce, 3 the
     * ciphertext and 4 the tag. The RSA unwrap runs first, so a padding failure stops before any
     * AES work.
     */
    private static byte[] getDataFromEncryptedData(Cipher rsaCipher, String encKey) throws BadPaddingException, IllegalBlockSizeException, InvalidCipherTextException {
        JWTUtil.JWTObject jwtObject = JWTUtil.parse(encKey);

        JWTUtil.JWEData jwe;
        if(jwtObject instanceof JWTUtil.JWSData) {
            // If we get a JWS we need to parse payload into JWE
            jwe = JWTUtil.parseJwe( ((JWTUtil.JWSData) jwtObject).getJwe() );
        } else {
            // It's a JWE
            jwe = (JWTUtil.JWEData) jwtObject;
        }

        byte[] cek = rsaCipher.doFinal(base64Decode(jwe.getCek()));
        byte[] dataSalt = base64Decode(jwe.getDataSalt());
        byte[] byteDataCipherText = base64Decode(jwe.getCipherText());
        byte[] byteDataAuthTag = base64Decode(jwe.getDataAuthTag());
        return decryptData(cek, dataSalt, byteDataCipherText, byteDataAuthTag);
    }



    /**
     * Restores the padding that base64Encode strips; BouncyCastle's UrlBase64 pads with '.'. With
     * length 10, 10 % 4 = 2, so two dots are appended; a length that is a multiple of 4 gets none.
     * Null or empty input yields an empty array, so a missing segment decodes to zero bytes
     * instead of failing.
     */
    static byte[] base64Decode(String data) {
        if (data == null || data.length() == 0) {
            return new byte[0];
        }

        String base64Data = data;
        int equalsToAdd = 4 - base64Data.length() % 4;
        if (equalsToAdd != 4) {
            base64Data += "...".substring(0, equalsToAdd);
        }
        return UrlBase64.decode(base64Data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Trims up to two trailing '.' pad characters so the output matches the unpadded segments that
     * base64Decode accepts. Outputs of two characters or fewer, such as the empty string from
     * empty input, are returned as they are.
     */
    public static String base64Encode(byte[] data) {
        String base64Encoded = new String(UrlBase64.encode(data), StandardCharsets.UTF_8);
        final int length = base64Encoded.length();
        if (length > 2) {
            int equalsToRemove = 0;
            if (base64Encoded.charAt(length - 1) == '.') {
                equalsToRemove++;
            }
            if (base64Encoded.charAt(length - 2) == '.') {
                equalsToRemove++;
            }

            if (equalsToRemove > 0) {
                base64Encoded = base64Encoded.substring(0, length - equalsToRemove);
            }
        }

        return base64Encoded;
    }


    /**
     * Runs AES-GCM decryption with a 128-bit tag, dataSalt as the nonce and no associated data.
     * BouncyCastle's GCM decrypt expects the tag appended to the ciphertext, hence the
     * concatenation. getOutputSize subtracts the 16 tag bytes: 32 + 16 = 48 bytes in gives a
     * 32-byte buffer. doFinal checks the tag and throws InvalidCipherTextException on a mismatch
     * before anything is returned.
     */
    private static byte[] decryptData(byte[] cek, byte[] dataSalt, byte[] byteDataCipherText, byte[] byteDataAuthTag) throws InvalidCipherTextException {
        GCMBlockCipher cipher = new GCMBlockCipher(new AESFastEngine());
        AEADParameters parameters =
                new AEADParameters(new KeyParameter(cek), 128, dataSalt, null);
        cipher.init(false, parameters);

        int rawCipherTextLength = byteDataCipherText.length + byteDataAuthTag.length;
        byte[] rawCipherText = new byte[rawCipherTextLength];
        System.arraycopy(byteDataCipherText, 0, rawCipherText, 0, byteDataCipherText.length);
        System.arraycopy(byteDataAuthTag, 0, rawCipherText, byteDataCipherText.length, byteDataAuthTag.length);


        byte[] decryptedData = new byte[cipher.getOutputSize(rawCipherTextLength)];
        int resultingOffset = cipher.processBytes(rawCipherText, 0, rawCipherTextLength, decryptedData, 0);
        cipher.doFinal(decryptedData, resultingOffset);
        return decryptedData;
    }

    private static String join(String delimiter, String[] sLst) {
        if (sLst == null || sLst.length <= 0)
            return "";

        StringBuilder joinedSB = new StringBuilder();
        for (int i = 0; i < sLst.length; i++) {
            joinedSB.append(sLst[i]);

            if (i != sLst.length - 1) {
                joinedSB.append(delimiter);
            }
        }

        return joinedSB.toString();
    }

    /**
     * Reads the modulus as hex from a string resource and pairs it with the fixed exponent
     * 0x10001, which is 65537. Any failure, such as a non-hex resource, returns null instead of
     * throwing.
     */
    public static PublicKey generateRsaPublicKey(Context context) {
        String publicKey = context.getString(R.string.publickey_signature_modulus);

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(publicKey, 16),
                    new BigInteger("10001", 16));

            return keyFactory.generatePublic(spec);
        } catch (Exception e) {
            return null;
        }
    }

}
