package mobi.ixtevan.localtokenizationwrapper.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import mobi.ixtevan.crypto.FOOWBC;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.localtokenizationwrapper.sdk.crypto.LocalCryptoEngineCipher;
import mobi.ixtevan.localtokenizationwrapper.sdk.exception.InitializeException;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenDetails;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenizeResponse;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.TokenStatus;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.LocalTokenUtil;
import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;

/**
 * Holds the local token keys: the perso data RSA pair sent at enrolment, the white-box key, the
 * KEK that encrypts each stored token, and the provisioned tokens themselves.
 */
public class LocalSdk {

    /**
     * Alias of the KEK cipher. Its IV is kept in the "FOOVTSCrypto" preferences beside the vts
     * "VTSKEK" one, so the alias has to differ from it.
     */
    private static final String KEK_ALIAS = "LOCALKEK";

    /**
     * Null until initialize runs or encryptWithKEK/decryptWithKEK loads it from the stored KEK.
     */
    public static LocalCryptoEngineCipher localCryptoEngineCipher;
    private static LocalSdk instance;

    public static LocalSdk getInstance() {
        if (instance == null) {
            instance = new LocalSdk();
        }
        return instance;
    }

    /**
     * Prepares the key material on the calling thread, so enrolment finds the perso data public
     * key in place. Stored keys are kept: a new KEK would leave the stored tokens undecryptable.
     */
    public static void initialize(Context context) {
        getInstance();
        try {
            if (TextUtils.isEmpty(DataManager.get().getPublicKeyForPersoData(context))) {
                createPublicPrivateKeyPairsForPersoData(context);
            }
            if (TextUtils.isEmpty(DataManager.get().getWbcKey(context))) {
                DataManager.get().setWbcKey(context, FOOWBC.generateFOOKey());
            }
            if (TextUtils.isEmpty(DataManager.get().getEncryptedKEK(context))) {
                // 16 random bytes give an AES-128 KEK; its hex text is what is stored, encrypted
                // under the white-box key.
                SecretKey secretKey = new SecretKeySpec(CryptoUtils.getRandom(16), "AES");
                DataManager.get().setEncryptedKEK(context, FOOWBC.encryptWithFOOKey(
                        CryptoUtils.byteArrayToHex(secretKey.getEncoded()), DataManager.get().getWbcKey(context)));
                localCryptoEngineCipher = new LocalCryptoEngineCipher(secretKey, KEK_ALIAS, context);
            } else {
                initializeKek(context);
            }
        } catch (GeneralSecurityException e) {
            throw new InitializeException("The local tokenization SDK cannot be initialized," + e.getMessage());
        }
    }

    private static void initializeKek(Context context) throws GeneralSecurityException {
        byte[] secretKeyHex = FOOWBC.decryptWithFOOKey(DataManager.get().getEncryptedKEK(context),
                DataManager.get().getWbcKey(context));
        SecretKeySpec secretKeySpec = new SecretKeySpec(CryptoUtils.hexToByteArray(new String(secretKeyHex)), "AES");
        localCryptoEngineCipher = new LocalCryptoEngineCipher(secretKeySpec, KEK_ALIAS, context);
    }

    /**
     * A 2048-bit RSA pair, stored as Base64: the X.509 public key in plain preferences (it goes out
     * as deviceEncPublicKey), the PKCS#8 private key through KeystoreHelper.
     */
    private static void createPublicPrivateKeyPairsForPersoData(Context context) throws GeneralSecurityException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        KeyPair keyPair = keyGen.genKeyPair();
        DataManager.get().setPrivateKeyForPersoData(context, Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.DEFAULT));
        DataManager.get().setPublicKeyForPersoData(context, Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT));
    }

    /**
     * Decrypts the token and its keys with the device encryption key and stores it.
     */
    public void storeProvisionedToken(Context context, LocalTokenizeResponse localTokenizeResponse) {
        LocalTokenUtil.processTokenizeResponse(context, localTokenizeResponse);
    }

    /**
     * The stored token with this reference id, or null.
     */
    public LocalTokenDetails getTokenData(Context context, String tokenReferenceID) {
        HashMap<String, LocalTokenDetails> tokens = DataManager.get().getProvisionedTokens(context);
        return tokens != null ? tokens.get(tokenReferenceID) : null;
    }

    /**
     * A token without a status counts as NOT_FOUND.
     */
    public TokenStatus getTokenStatus(TokenStatus tokenStatus) {
        return tokenStatus != null ? tokenStatus : TokenStatus.NOT_FOUND;
    }

    public byte[] encryptWithKEK(Context context, byte[] value) throws GeneralSecurityException {
        if (localCryptoEngineCipher == null) {
            initializeKek(context);
        }
        return localCryptoEngineCipher.encrypt(value);
    }

    public byte[] decryptWithKEK(Context context, byte[] value) throws GeneralSecurityException {
        if (localCryptoEngineCipher == null) {
            initializeKek(context);
        }
        return localCryptoEngineCipher.decrypt(value);
    }
}
