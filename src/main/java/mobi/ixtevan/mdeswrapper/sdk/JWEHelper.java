package mobi.ixtevan.mdeswrapper.sdk;

import android.content.Context;
import android.util.Base64;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Helper class to make JWE, with the same scheme as the VTS and local tokenization wrappers, under
 * the back-end key this wrapper stored at enrollment (mc/pkCertificate).
 */
public class JWEHelper {

    /**
     * Builds a JWE carrying card data for the backend. Returns "" on encryption or key errors, so
     * callers must treat an empty result as failure.
     */
    public static String encryptPan(Context context, String name, String pan, String exp_month, String exp_year, String cvv) {
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                .claim("pan", pan)
                .claim("expiry_month", exp_month)
                .claim("expiry_year", exp_year)
                .claim("name", name);
        // The cvv2 claim is added only when a non-empty cvv is given.
        if (cvv != null && !cvv.isEmpty()) {
            claims.claim("cvv2", cvv);
        }
        return encrypt(context, claims.build());
    }

    /**
     * Same scheme as encryptPan with only the cvv2 claim. It returns "" on failure.
     */
    public static String encryptCVV(Context context, String cvv) {
        return encrypt(context, new JWTClaimsSet.Builder().claim("cvv2", cvv).build());
    }

    private static String encrypt(Context context, JWTClaimsSet claims) {
        try {
            // RSA-OAEP-256 wraps the content key, A128CBC-HS256 encrypts the claims.
            EncryptedJWT jwt = new EncryptedJWT(new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128CBC_HS256), claims);
            jwt.encrypt(new RSAEncrypter((RSAPublicKey) generatePublicKey(context)));
            return jwt.serialize();
        } catch (JOSEException | InvalidKeySpecException | NoSuchAlgorithmException | IllegalArgumentException e) {
            // encryption failed - an empty string is returned
            return "";
        }
    }

    /**
     * Expects the stored key to be Base64 of an X.509 SubjectPublicKeyInfo RSA key.
     */
    static PublicKey generatePublicKey(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] key = Base64.decode(DataManager.get().getBackendPublicKey(context), Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
    }
}
