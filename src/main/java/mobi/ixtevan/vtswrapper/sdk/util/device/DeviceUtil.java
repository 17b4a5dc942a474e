/*
 * Handles device enrollment and the provisioning of private keys into the Android keystore.
 * getEnrollDevicePayload builds the JSON request carrying device details, an "RSA_PKI" channel
 * scheme and a device public key. The EncDevicePersoData that comes back is consumed by
 * saveDevicePersoData and saveSignCert. Each one verifies a signed JWT, decrypts the JWE inside it
 * to get a hex private exponent and rebuilds a full CRT private key from that exponent and the
 * certificate's modulus. It then stores the key with its certificate under "device_enc_key" or
 * "sign_enc_key". DecryptionUtil later opens the "device_enc_key" entry.
 */
package mobi.ixtevan.vtswrapper.sdk.util.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;

import mobi.ixtevan.vtswrapper.R;
import mobi.ixtevan.vtswrapper.sdk.exception.CryptoException;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice.ChannelInfo;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice.ChannelSecurityContext;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice.DeviceInfo;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice.EncDevicePersoData;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice.EnrollDeviceParams;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;

import net.minidev.json.JSONObject;

import org.bouncycastle.util.encoders.Hex;

public class DeviceUtil {

    /**
     * Gson serialises against EnrollDeviceParams.class, so the JSON shape follows that class's
     * fields.
     */
    public static String getEnrollDevicePayload(Context context, String scheme) {
        EnrollDeviceParams enrollDeviceParams = createEnrollDeviceParams(context, scheme);
        String result = new Gson().toJson(enrollDeviceParams, EnrollDeviceParams.class);
        return result;
    }

    private static EnrollDeviceParams createEnrollDeviceParams(Context context, String scheme) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.init(context, scheme);

        final String encryptionScheme = "RSA_PKI";
        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.setEncryptionScheme(encryptionScheme);

        ChannelSecurityContext channelSecurityContext = new ChannelSecurityContext();
        channelSecurityContext.setChannelInfo(channelInfo);

        EnrollDeviceParams enrollDeviceParams = new EnrollDeviceParams();
        enrollDeviceParams.setDeviceInfo(deviceInfo);
        enrollDeviceParams.setChannelSecurityContext(channelSecurityContext);
        enrollDeviceParams.setUsingThirdPartySdk(true);
        // The perso exponents that come back are decrypted with the PKCS#8 private key DataManager
        // supplies in getPrivateKeyForEncryption.
        enrollDeviceParams.setDeviceEncPublicKey(DataManager.get().getPublicKeyForPersoData(context));
        return enrollDeviceParams;
    }

    /**
     * The exponent is verified and decrypted before the certificate is parsed, so a failed
     * signature check, which gives null, stops before anything reaches the keystore. setKeyEntry
     * replaces any existing entry under this alias, stored with no password and a one-certificate
     * chain.
     */
    public static void saveDevicePersoData(Context context, EncDevicePersoData encDevicePersoData) {
        try {
            byte[] byteEncCert = Base64.decode(encDevicePersoData.getEncCert(), Base64.DEFAULT);
            String encExpoHex = getEncExpoHex(context, encDevicePersoData);
            if (encExpoHex == null) {
                throw new CryptoException("An error has occurred while saving Device Perso Data.");
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(byteEncCert));
            // The certificate supplies the modulus and public exponent, and only the private
            // exponent comes from the server, so createCrtKey derives the remaining CRT values.
            // The hex text is decoded to bytes and read as a big-endian BigInteger.
            RSAPrivateCrtKey privateKey = createCrtKey((RSAPublicKey)x509Certificate.getPublicKey(), new BigInteger(Hex.decode(encExpoHex.getBytes())));
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.setKeyEntry("device_enc_key", privateKey, null, new Certificate[]{x509Certificate});
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | JOSEException | ParseException | IOException | CertificateException | NoSuchProviderException | KeyStoreException e) {
            throw new CryptoException("An error has occurred while saving Device Perso Data.");
        }


    }

    /**
     * Unwraps two nested layers. The outer compact JWS is checked with the signing key, then its
     * payload is parsed as a JWE and decrypted with the device private key. The decrypted JSON's
     * "enc_expo_hex" value is returned, or null when that field is absent. A bad signature returns
     * null without decrypting, while parse and decrypt errors throw.
     */
    private static String getEncExpoHex(Context context, EncDevicePersoData encDevicePersoData) throws NoSuchAlgorithmException, InvalidKeySpecException, ParseException, JOSEException {
        final PrivateKey privateKeyForEncryption = getPrivateKeyForEncryption(context);
        final RSAPublicKey publicKeyForSigning = getPublicKeyForSigning(context);

        SignedJWT signedJWT = SignedJWT.parse(encDevicePersoData.getEncExpo());
        RSASSAVerifier verifier = new RSASSAVerifier(publicKeyForSigning);

        if (signedJWT.verify(verifier)) {
            RSADecrypter decrypterForPersoData = new RSADecrypter(privateKeyForEncryption);
            // The verified JWS payload, as text, must itself be a compact JWE string.
            JWEObject jweObject = JWEObject.parse(signedJWT.getPayload().toString());
            jweObject.decrypt(decrypterForPersoData);
            Payload payload = jweObject.getPayload();
            JSONObject jsonPayload = payload.toJSONObject();
            String expoHex = jsonPayload.getAsString("enc_expo_hex");
            return expoHex;
        } else {
            return null;
        }
    }

    /**
     * Follows the same flow as saveDevicePersoData for the signing pair. signCert and signExpo
     * replace encCert and encExpo, and the rebuilt key is stored under "sign_enc_key".
     */
    public static void saveSignCert(Context context, EncDevicePersoData encDevicePersoData) {
        try {
            byte[] byteSignCert = Base64.decode(encDevicePersoData.getSignCert(), Base64.DEFAULT);
            String signExpoHex = getSignHex(context, encDevicePersoData);
            if (signExpoHex == null) {
                throw new CryptoException("An error has occurred while saving Device Perso Data.");
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(byteSignCert));
            RSAPrivateCrtKey privateKey = createCrtKey((RSAPublicKey)x509Certificate.getPublicKey(), new BigInteger(Hex.decode(signExpoHex.getBytes())));
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.setKeyEntry("sign_enc_key", privateKey, null, new Certificate[]{x509Certificate});
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | JOSEException | ParseException | IOException | CertificateException | KeyStoreException | NoSuchProviderException e) {
            throw new CryptoException("An error has occurred while saving Device Perso Data.");
        }
    }

    /**
     * Mirrors getEncExpoHex but reads signExpo and the "sign_expo_hex" field. Both layers use the
     * same verify and decrypt keys as the encryption path.
     */
    private static String getSignHex(Context context, EncDevicePersoData encDevicePersoData) throws NoSuchAlgorithmException, InvalidKeySpecException, ParseException, JOSEException {
        final PrivateKey privateKeyForEncryption = getPrivateKeyForEncryption(context);
        final RSAPublicKey publicKeyForSigning = getPublicKeyForSigning(context);

        SignedJWT signedJWT = SignedJWT.parse(encDevicePersoData.getSignExpo());
        RSASSAVerifier verifier = new RSASSAVerifier(publicKeyForSigning);

        if (signedJWT.verify(verifier)) {
            RSADecrypter decrypterForPersoData = new RSADecrypter(privateKeyForEncryption);
            JWEObject jweObject = JWEObject.parse(signedJWT.getPayload().toString());
            jweObject.decrypt(decrypterForPersoData);
            Payload payload = jweObject.getPayload();
            JSONObject jsonPayload = payload.toJSONObject();
            String signHex = jsonPayload.getAsString("sign_expo_hex");
            return signHex;
        } else {
            return null;
        }
    }

    /**
     * DataManager holds the key as base64 text of a PKCS#8 encoding, decoded here with Android's
     * default base64 flags.
     */
    private static PrivateKey getPrivateKeyForEncryption(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException {
        String privateKeyEncoded = DataManager.get().getPrivateKeyForPersoData(context);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKeyEncoded, Base64.DEFAULT));
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * A key stored in DataManager takes precedence. When it is null or empty, the string resource
     * is used instead. Either one is base64 of an X.509-encoded public key.
     */
    private static RSAPublicKey getPublicKeyForSigning(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException {
        String publicKeyEncoded = DataManager.get().getPublicKeyForSignatureVerification(context);

        if (TextUtils.isEmpty(publicKeyEncoded)) {
            publicKeyEncoded = context.getString(R.string.public_key_for_signature_verification);
        }

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyEncoded, Base64.DEFAULT)));
    }

    /**
     * Recovers p and q from n, e and d, then fills in the CRT fields. With n = 55, e = 3 and d =
     * 27, findFactor returns 11 and the other factor is 5, so p = 5 and q = 11. That gives dP = 27
     * mod 4 = 3, dQ = 27 mod 10 = 7, and qInv = inverse of 11 mod 5 = 1.
     */
    private static RSAPrivateCrtKey createCrtKey(RSAPublicKey publicKey, BigInteger privateExponent) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {

        BigInteger p, q, exponentP, exponentQ, crtCoefficient;

        BigInteger publicExponent = publicKey.getPublicExponent();
        BigInteger modulus = publicKey.getModulus();

        BigInteger factor = findFactor(publicExponent, privateExponent, modulus);

        BigInteger otherFactor = modulus.divide(factor);

        // p takes the smaller factor, and crtCoefficient is then computed as the inverse of q
        // modulo p, which is the value RSAPrivateCrtKeySpec expects in that slot.
        if (factor.compareTo(otherFactor) > 0) {
            p = otherFactor;
            q = factor;
        } else {
            p = factor;
            q = otherFactor;
        }

        exponentP = privateExponent.mod(p.subtract(BigInteger.ONE));
        exponentQ = privateExponent.mod(q.subtract(BigInteger.ONE));
        crtCoefficient = q.modInverse(p);

        RSAPrivateCrtKeySpec privateCrtKeySpec = new RSAPrivateCrtKeySpec(
                modulus,
                publicExponent,
                privateExponent,
                p,
                q,
                exponentP,
                exponentQ,
                crtCoefficient
        );

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        return (RSAPrivateCrtKey) keyFactory.generatePrivate(privateCrtKeySpec);
    }

    /**
     * Writes ed − 1 as 2^s · t with t odd. For each base it raises the base to t modulo n and
     * squares up to s times. When a value other than 1 or n − 1 squares to 1, gcd(value − 1, n) is
     * a proper factor. With e = 3, d = 27 and n = 55: ed − 1 = 80 = 2^4 · 5, 2^5 mod 55 = 32, 32²
     * mod 55 = 34 and 34² mod 55 = 1, so the result is gcd(33, 55) = 11.
     */
    private static BigInteger findFactor(BigInteger e, BigInteger d, BigInteger n) {

        BigInteger edMinusOne = e.multiply(d).subtract(BigInteger.ONE);

        int s = edMinusOne.getLowestSetBit();
        BigInteger t = edMinusOne.shiftRight(s);

        // Try successive bases until a non-trivial square root of 1 mod n turns up
        for (int base = 2; ; base++) {

            // A start value of 1 or n − 1 skips the inner loop and moves on to the next base. The
            // outer loop has no bound and exits only through the return.
            BigInteger b = BigInteger.valueOf(base).modPow(t, n);

            // Reaching 1 or n − 1 ends the squaring for this base, because further squares can no
            // longer expose a factor.
            for (int i = 1; i <= s && !b.equals(BigInteger.ONE) && !b.equals(n.subtract(BigInteger.ONE)); i++) {
                BigInteger squared = b.multiply(b).mod(n);
                if (squared.equals(BigInteger.ONE)) {
                    return b.subtract(BigInteger.ONE).gcd(n);
                }
                b = squared;
            }
        }
    }


}
