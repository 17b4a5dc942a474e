package mobi.ixtevan.localtokenizationwrapper.util.device;

import android.content.Context;
import android.util.Base64;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.RSADecrypter;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;

import mobi.ixtevan.localtokenizationwrapper.sdk.exception.CryptoException;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.enrolldevice.EncDevicePersoData;
import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;

/**
 * Stores the device encryption key of the local enrolment in the Android key store.
 */
public class DeviceUtil {

    /**
     * Decrypts the private exponent with the perso data private key, rebuilds the full RSA key
     * from it and the certificate's public key, and stores it under "device_enc_key_local", which
     * LocalDecryptionUtil.getRSACipherFromPersoData reads. An existing entry is replaced.
     */
    public static void saveDevicePersoData(Context context, EncDevicePersoData encDevicePersoData) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey persoKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(
                    Base64.decode(DataManager.get().getPrivateKeyForPersoData(context), Base64.DEFAULT)));
            JWEObject jweObject = JWEObject.parse(encDevicePersoData.getEncExpo());
            jweObject.decrypt(new RSADecrypter(persoKey));
            BigInteger d = new BigInteger(jweObject.getPayload().toJSONObject().get("enc_expo_hex").toString(), 16);

            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.decode(encDevicePersoData.getEncCert(), Base64.DEFAULT)));
            RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
            BigInteger n = publicKey.getModulus();
            BigInteger e = publicKey.getPublicExponent();
            BigInteger p = findFactor(e, d, n);
            BigInteger q = n.divide(p);
            PrivateKey privateKey = keyFactory.generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q,
                    d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), q.modInverse(p)));

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.setKeyEntry("device_enc_key_local", privateKey, null, new Certificate[]{certificate});
        } catch (Exception e) {
            throw new CryptoException("An error has occurred while saving Device Perso Data.");
        }
    }

    /**
     * A prime factor of n from e and d: e·d − 1 = 2^s·t with t odd, then for bases 2, 3, ... a
     * square root of 1 mod n other than ±1 gives the factor gcd(root − 1, n).
     */
    private static BigInteger findFactor(BigInteger e, BigInteger d, BigInteger n) {
        BigInteger edMinusOne = e.multiply(d).subtract(BigInteger.ONE);
        int s = edMinusOne.getLowestSetBit();
        BigInteger t = edMinusOne.shiftRight(s);
        BigInteger nMinusOne = n.subtract(BigInteger.ONE);
        for (int base = 2; ; base++) {
            BigInteger b = BigInteger.valueOf(base).modPow(t, n);
            for (int i = 0; i < s && !b.equals(BigInteger.ONE) && !b.equals(nMinusOne); i++) {
                BigInteger squared = b.multiply(b).mod(n);
                if (squared.equals(BigInteger.ONE)) {
                    return b.subtract(BigInteger.ONE).gcd(n);
                }
                b = squared;
            }
        }
    }
}
