/*
 * Encrypts card data into compact JWE strings for the backend. Each method builds a claims set and
 * loads the backend RSA public key through generatePublicKey. It then encrypts with RSA-OAEP-256
 * key wrapping and AES-128-CBC with HMAC-SHA-256 content encryption, and serializes the result.
 * JOSE, key-spec and algorithm failures are caught and return an empty string instead of an
 * exception.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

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

import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;

/**
 * Helper class to make JWE.
 */
public class JWEHelper {

    public static String encryptPan(Context context, String name, String pan, String exp_month, String exp_year, String cvv) {
        // Callers receive this empty string whenever one of the caught exceptions occurs, so they
        // must check for it before sending.
        String output = "";

        try {
            // Create the claims set
            JWTClaimsSet claims = null;
            // A null or empty cvv leaves the cvv2 claim out entirely instead of sending it blank;
            // the other four claims are added in both branches.
            if (cvv == null || cvv.isEmpty()) {

                claims = new JWTClaimsSet.Builder()
                        .claim("pan", pan)
                        .claim("expiry_month", exp_month)
                        .claim("expiry_year", exp_year)
                        .claim("name", name)
                        .build();

            } else {
                claims = new JWTClaimsSet.Builder()
                        .claim("pan", pan)
                        .claim("expiry_month", exp_month)
                        .claim("expiry_year", exp_year)
                        .claim("cvv2", cvv)
                        .claim("name", name)
                        .build();

            }

            PublicKey key = generatePublicKey(context);
            // A new header is built for each call; the content key and IV are generated during
            // encrypt, so encrypting the same data twice gives different strings.
            JWEHeader header = new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128CBC_HS256);

            EncryptedJWT jwt = new EncryptedJWT(header, claims);
            // The cast relies on generatePublicKey parsing the key with an RSA KeyFactory.
            jwt.encrypt(new RSAEncrypter((RSAPublicKey) key));

            // Compact serialization: five Base64URL parts joined by dots.
            output = jwt.serialize();
        }
        catch (JOSEException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            // encryption failed - an empty string is returned
        }

        return output;
    }

    /**
     * Same scheme as encryptPan, but the claims hold only cvv2, and this method makes no null or
     * empty check on cvv.
     */
    public static String encryptCVV(Context context, String cvv) {
        String output = "";

        try {
            // Create the claims set
            JWTClaimsSet claims = new JWTClaimsSet.Builder()
                    .claim("cvv2", cvv)
                    .build();

            PublicKey key = generatePublicKey(context);
            JWEHeader header = new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128CBC_HS256);

            EncryptedJWT jwt = new EncryptedJWT(header, claims);
            jwt.encrypt(new RSAEncrypter((RSAPublicKey) key));

            output = jwt.serialize();
        }
        catch (JOSEException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            // encryption failed - an empty string is returned
        }

        return output;
    }

    /**
     * Reads the stored key text, decodes it from standard Base64 and parses the bytes as an X.509
     * SubjectPublicKeyInfo structure; it throws if RSA is unavailable or the bytes are not a valid
     * RSA public key.
     */
    public static PublicKey generatePublicKey(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException {

        String backendPublicKey = DataManager.get().getBackendPublicKey(context);
        byte[] key = Base64.decode(backendPublicKey, Base64.DEFAULT);

        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        return keyFactory.generatePublic(publicKeySpec);
    }
}
