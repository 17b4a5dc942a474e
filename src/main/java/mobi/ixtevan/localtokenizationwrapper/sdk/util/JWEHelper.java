/*
 * Encrypts card data for the backend as a compact JWE. The claims are packed into a JWT, the
 * content key is wrapped with RSA-OAEP-256 under the backend public key, and the claims are
 * encrypted with A128CBC-HS256. The key comes from the Base64 text that enrollDevice stores in
 * DataManager, so encryption depends on that key having been stored. Key or encryption errors
 * produce an empty string rather than an exception.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.util;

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

import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;

public class JWEHelper {



	/**
	 * The five card fields become claims named pan, expiry_month, expiry_year, cvv2 and name.
	 * serialize gives the five dot-separated Base64url parts of the compact form.
	 */
	public static String encryptPan(Context context, String name, String pan, String expiryMonth, String expiryYear, String cvv2) {
		try {
			JWTClaimsSet claimsSet = new JWTClaimsSet.Builder().claim("pan", pan).claim("expiry_month", expiryMonth).claim("expiry_year", expiryYear).claim("cvv2", cvv2).claim("name", name).build();
			PublicKey publicKey = generatePublicKey(context);
			JWEHeader jweHeader = new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128CBC_HS256);
			EncryptedJWT encryptedJWT = new EncryptedJWT(jweHeader, claimsSet);
			RSAEncrypter rsaEncrypter = new RSAEncrypter((RSAPublicKey) publicKey);
			encryptedJWT.encrypt(rsaEncrypter);
			return encryptedJWT.serialize();
		} catch ( JOSEException | InvalidKeySpecException | NoSuchAlgorithmException e) {
			// Callers must treat an empty string as failure, since no exception reaches them for
			// these errors.
			return "";
		}
	}

	/**
	 * Uses the same header, key and algorithms as encryptPan, but the token carries only the cvv2
	 * claim.
	 */
	public static String encryptCVV(Context context, String cvv2) {
		try {
			JWTClaimsSet claimsSet = new JWTClaimsSet.Builder().claim("cvv2", cvv2).build();
			PublicKey publicKey = generatePublicKey(context);
			JWEHeader jweHeader = new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128CBC_HS256);
			EncryptedJWT encryptedJWT = new EncryptedJWT(jweHeader, claimsSet);
			RSAEncrypter rsaEncrypter = new RSAEncrypter((RSAPublicKey) publicKey);
			encryptedJWT.encrypt(rsaEncrypter);
			return encryptedJWT.serialize();
		} catch ( JOSEException | InvalidKeySpecException | NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * Decodes the stored Base64 text into X.509 SubjectPublicKeyInfo bytes and builds an RSA key
	 * from them. The RSA key factory yields an RSAPublicKey, which is why the callers' cast holds.
	 */
	public static PublicKey generatePublicKey(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] rawKey = Base64.decode(DataManager.get().getBackendPublicKey(context), Base64.DEFAULT);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(rawKey);
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
		return publicKey;
	}

}
