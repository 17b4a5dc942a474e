/*
 * Keeps one string, the mobile PIN, encrypted in a private SharedPreferences file, with key
 * material held by the Android KeyStore. On API 23 and up, an AES key generated in the KeyStore
 * under the alias encrypts in CBC mode, and the Base64 IV and ciphertext go to two preference
 * entries. Below 23, each call makes a new 128-bit AES key and encrypts with it in ECB mode. That
 * key is wrapped by an RSA public key from a KeyStore pair and stored in a third entry.
 * decryptString reads the same entries and picks its branch by the same API check; the entry names
 * don't depend on the alias, so each encryption overwrites the previous one.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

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

class DataEncryption
{
	/**
	 * Name of the single private preferences file that holds every stored entry.
	 */
	private static final String PREF_NAME = "mobi.ixtevan.encryption.preferences";
	//alias names
	private static final String MASTERCARD_MOBILE_PIN_KEY = "MASTERCARD_MOBILE_PIN_KEY";
	//keys to saved values
	private static final String DEFAULT_INITIAL_VALUE = "mobi.ixtevan.encryption.initialvalue";
	/**
	 * Preference key for the Base64 ciphertext. DEFAULT_INITIAL_VALUE holds the Base64 IV on API
	 * 23 and up and is set to null on older levels.
	 */
	private static final String DEFAULT_INITIAL_VALUE_ENCRYPTED = "mobi.ixtevan.encryption.initialvalue_encrypted";

	//AES secret key
	private static final String PREF_AES_KEY = "prefs_aes_key";
	//key types for the keystore on API 18 - 22 only
	private static final String KEY_PRIVATE = "private";
	/**
	 * Selectors passed to getOpenSSLRSAPrivateKey; any type other than KEY_PUBLIC yields the
	 * private key.
	 */
	private static final String KEY_PUBLIC = "public";

	/**
	 * Returns true only when the ciphertext and whatever key material decryption needs were both
	 * written.
	 */
	static boolean encryptMasterCardMobilePIN(final Context c, final String value) throws IOException, CertificateException,
			NoSuchAlgorithmException, InvalidKeyException, UnrecoverableEntryException, InvalidAlgorithmParameterException,
			NoSuchPaddingException, NoSuchProviderException, BadPaddingException, KeyStoreException, IllegalBlockSizeException
	{
		return encryptString(c, value, MASTERCARD_MOBILE_PIN_KEY);
	}

	/**
	 * Returns null when nothing is stored, when a needed entry is missing, or when no key is
	 * available for this API level.
	 */
	static String decryptMasterCardMobilePIN(final Context c) throws IOException, CertificateException,
			NoSuchAlgorithmException, InvalidKeyException, UnrecoverableEntryException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, NoSuchProviderException, BadPaddingException, NoSuchPaddingException, KeyStoreException
	{
		return decryptString(c, MASTERCARD_MOBILE_PIN_KEY);
	}

	/**
	 * On API 23 and up, creates the AES key once under the alias and returns that same key on
	 * later calls. Below 23 it returns null without touching the store.
	 */
	private static SecretKey getSecretKey(final String alias) throws KeyStoreException, InvalidAlgorithmParameterException,
			NoSuchProviderException, NoSuchAlgorithmException, IOException, CertificateException, UnrecoverableKeyException
	{
		final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		// The AndroidKeyStore must be loaded before aliases or keys can be queried.
		ks.load(null);

		if (Build.VERSION.SDK_INT >= 23)
		{
			if (!ks.containsAlias(alias))
			{
				// Because randomized encryption is required, the KeyStore picks the IV itself on
				// each encryption. The caller must therefore read it back with getIV and store it
				// for decryption.
				final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
				// Set the alias of the entry in Android KeyStore where the key will appear
				// and the constrains (purposes) in the constructor of the Builder
				keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
						.setRandomizedEncryptionRequired(true)
						.build());

				keyGenerator.generateKey();
			}

			return (SecretKey) ks.getKey(alias, null);
		}

		return null;
	}

	/**
	 * Works only on API 18 to 22, creating an RSA pair under the alias on first use. It returns
	 * the certificate's public key when type equals KEY_PUBLIC and the private key otherwise. On
	 * any other API level it returns null.
	 */
	private static Key getOpenSSLRSAPrivateKey(final Context c, final String type, final String alias) throws InvalidAlgorithmParameterException,
			KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, UnrecoverableEntryException
	{
		final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);

		if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 23)
		{
			// Create the keys if necessary
			if (!keyStore.containsAlias(alias))
			{
				final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

				final Calendar start = Calendar.getInstance();
				final Calendar end = Calendar.getInstance();
				// The self-signed certificate generated with the pair is valid from now until 30
				// years later.
				end.add(Calendar.YEAR, 30);

				kpg.initialize(new KeyPairGeneratorSpec.Builder(c)
						.setAlias(alias)
						.setSubject(new X500Principal("CN=EXAMPLE, O=EXAMPLE, C=LEBANON"))
						.setSerialNumber(BigInteger.ONE)
						.setStartDate(start.getTime())
						.setEndDate(end.getTime())
						.build());

				kpg.generateKeyPair();
			}

			if (type.equals(KEY_PUBLIC))
			{
				return ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null)).getCertificate().getPublicKey();
			}

			return ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null)).getPrivateKey();
		}

		return null;
	}

	private static boolean encryptString(final Context c, final String data, final String alias) throws NoSuchPaddingException, NoSuchAlgorithmException, CertificateException, UnrecoverableEntryException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
	{
		// Below API 23 the RSA-wrapped AES path is taken; otherwise the KeyStore AES key is used
		// directly.
		if (Build.VERSION.SDK_INT < 23)
		{
			final PublicKey k = (PublicKey) getOpenSSLRSAPrivateKey(c, KEY_PUBLIC, alias);

			final KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(128);

			// A fresh random AES key is made on every call, so a new wrapped key is stored each
			// time as well.
			final SecretKey sk = kg.generateKey();

			if (sk == null)
			{
				return false;
			}

			// ECB mode uses no IV, which is why the IV entry is cleared just below.
			final Cipher c2 = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
			c2.init(Cipher.ENCRYPT_MODE, sk);

			final String value = Base64.encodeToString(c2.doFinal(data.getBytes()), Base64.DEFAULT);

			// The ciphertext is stored before the wrapping key is checked. If the key is null (for
			// example below API 18), the ciphertext stays written but no wrapped key is saved and
			// the method returns false.
			setInitialValue(c, null, DEFAULT_INITIAL_VALUE);
			setEncryptedString(c, value, DEFAULT_INITIAL_VALUE_ENCRYPTED);

			if (k != null)
			{
				// RSA with PKCS#1 padding wraps the 16 encoded bytes of the AES key, well within
				// one RSA block.
				final Cipher cipher1 = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
				cipher1.init(Cipher.ENCRYPT_MODE, k);

				final String prefsAESKey = Base64.encodeToString(cipher1.doFinal(sk.getEncoded()), Base64.DEFAULT);
				setEncryptedString(c, prefsAESKey, PREF_AES_KEY);

				return true;
			}
		}
		else
		{
			final SecretKey secretKey = getSecretKey(alias);

			if (secretKey == null)
			{
				return false;
			}

			final Cipher inCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			inCipher.init(Cipher.ENCRYPT_MODE, secretKey);

			// getIV returns the IV the KeyStore chose during init, 16 bytes for AES. It must be
			// saved alongside the ciphertext.
			final byte[] initialValue = inCipher.getIV();
			final byte[] encryptedStringValue = inCipher.doFinal(data.getBytes());

			final String stringToWriteIV = Base64.encodeToString(initialValue, Base64.DEFAULT);
			final String stringToWriteCode = Base64.encodeToString(encryptedStringValue, Base64.DEFAULT);

			// The IV and the ciphertext are written in two separate commits, and the results of
			// both are ignored.
			setInitialValue(c, stringToWriteIV, DEFAULT_INITIAL_VALUE);
			setEncryptedString(c, stringToWriteCode, DEFAULT_INITIAL_VALUE_ENCRYPTED);

			return true;
		}

		// Reached only on the pre-23 path when no RSA public key was obtained.
		return false;
	}

	/**
	 * Reads and Base64-decodes all three entries first; any absent entry leaves its array null.
	 */
	private static String decryptString(final Context c, final String alias) throws CertificateException, UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException
	{
		final String encIV = getInitialValue(c, DEFAULT_INITIAL_VALUE);
		final String encValue = getEncryptedString(c, DEFAULT_INITIAL_VALUE_ENCRYPTED);

		byte[] iv = null;
		byte[] value = null;

		if (encIV != null)
		{
			iv = Base64.decode(encIV, Base64.DEFAULT);
		}
		if (encValue != null)
		{
			value = Base64.decode(encValue, Base64.DEFAULT);
		}

		final String encAESKey = getEncryptedString(c, PREF_AES_KEY);
		byte[] prefsAESKey = null;

		if (encAESKey != null)
		{
			prefsAESKey = Base64.decode(encAESKey, Base64.DEFAULT);
		}

		if (Build.VERSION.SDK_INT >= 23)
		{
			final SecretKey secretKey = getSecretKey(alias);

			if (secretKey != null)
			{
				final Cipher output;

				output = Cipher.getInstance("AES/CBC/PKCS7Padding");

				// Returns null when either the IV or the ciphertext is missing, so nothing is
				// decrypted without both.
				if (iv == null || value == null)
				{
					return null;
				}

				// The IV must be the one stored by the last encryptString call under this
				// preference file.
				output.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
				final byte[] dec = output.doFinal(value);
				final String result = new String(dec);

				return result;
			}
		}
		else
		{
			// Recovers the per-call AES key by unwrapping PREF_AES_KEY with the RSA private key,
			// then decrypts the ciphertext with it in ECB mode.
			final PrivateKey key = (PrivateKey) getOpenSSLRSAPrivateKey(c, KEY_PRIVATE, alias);

			if (key != null)
			{
				final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
				cipher.init(Cipher.DECRYPT_MODE, key);

				final byte[] plain = cipher.doFinal(prefsAESKey);
				final SecretKey k2 = new SecretKeySpec(plain, 0, plain.length, "AES");

				final Cipher dec = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
				dec.init(Cipher.DECRYPT_MODE, k2);

				// A missing ciphertext makes this path fall through to the final null.
				if (value != null)
				{
					return new String(dec.doFinal(value), "UTF-8");
				}
			}
		}

		// Reached when no usable key exists for the current API level or when the pre-23
		// ciphertext is missing.
		return null;
	}

	/**
	 * The parameter is simply the preference key to read; null is returned when it is absent.
	 */
	private static String getInitialValue(final Context c, final String prefs_default_initial_value)
	{
		return getPref(c, prefs_default_initial_value, null);
	}

	private static void setInitialValue(final Context c, final String iv, final String prefs_default_initial_value)
	{
		setPref(c, prefs_default_initial_value, iv);
	}

	/**
	 * The parameter is simply the preference key to read; null is returned when it is absent.
	 */
	private static String getEncryptedString(final Context c, final String prefs_default_initial_value_encrypted)
	{
		return getPref(c, prefs_default_initial_value_encrypted, null);
	}

	private static void setEncryptedString(final Context c, final String enc, final String prefs_default_initial_value_encrypted)
	{
		setPref(c, prefs_default_initial_value_encrypted, enc);
	}

	/**
	 * commit writes synchronously and reports success. Storing null through putString removes the
	 * entry.
	 */
	private static boolean setPref(final Context c, final String pref, final String val)
	{
		final SharedPreferences.Editor prefs = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(pref, val);
		return prefs.commit();
	}

	/**
	 * Returns def when the preference key has no stored value.
	 */
	private static String getPref(final Context c, final String pref, final String def)
	{
		final SharedPreferences prefs = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getString(pref, def);
	}
}
