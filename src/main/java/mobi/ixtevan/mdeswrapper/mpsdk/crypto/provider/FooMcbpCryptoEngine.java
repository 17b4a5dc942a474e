/*
 * Implements the SDK's crypto interfaces in one abstract engine. Five keystore keys (storage DEK,
 * storage MAC, remote-management KEK, local DEK, wallet DEK), whose ids live in shared
 * preferences, wrap the secrets the SDK keeps, and subclasses supply the keystore primitives.
 * initialize must run first: it settles the ids, creates the keys, runs warmUp and builds one key
 * life-cycle manager per key. Keystore work runs on a thread pool as Futures that public methods
 * block on, while unwrapped raw keys feed software AES, DES, 3DES, HMAC and RSA helpers. The RSA
 * signing cipher sits in static fields shared by all instances.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.crypto.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CustomEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.BuildConfig;
import mobi.ixtevan.mdeswrapper.sdk.DataManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapper;

import org.apache.commons.codec.binary.Hex;

/**
 * Abstract layer for all McbpCryptoEngine implementations.
 */
public abstract class FooMcbpCryptoEngine implements
        McbpCryptoServices,
        DatabaseCrypto,
        WalletDataCrypto,
        RemoteManagementCrypto,
        TransactionCrypto,
        DatabaseUpgradeCrypto {
    /**
     * Name of the private preferences file holding the CUR_ and ALT_ key ids below.
     */
    static final String PREFERENCES_FILE = "SymmetricCryptoKeyIds";
    private static LogUtils sLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + FooMcbpCryptoEngine.class.getName());
    /**
     * Size of the fixed pool that runs the Future-returning keystore helpers, so up to ten
     * keystore operations can proceed at once.
     */
    private final int DEFAULT_NUM_THREADS = 10;
    /**
     * AES block size in bytes, also the length of generated RGKs and derived session keys; half of
     * it (8) is the MAC length in remote messages and the DES and 3DES IV length.
     */
    private final int DEFAULT_BLOCK_SIZE = 16;
    protected final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    /**
     * Preference keys under which the current id of each of the five keystore keys is stored;
     * getKeyId reads them each time a key is used.
     */
    private final String CUR_DST_DEK_KEY_ID = "CUR_DST_DEK_KEY_ID";
    private final String CUR_RM_KEK_KEY_ID = "CUR_RM_KEK_KEY_ID";
    private final String CUR_L_DEK_KEY_ID = "CUR_L_DEK_KEY_ID";
    private final String CUR_W_DEK_KEY_ID = "CUR_W_DEK_KEY_ID";
    private final String CUR_DST_MAC_KEY_ID = "CUR_DST_MAC_KEY_ID";
    /**
     * Preference keys for an alternate id per key; this class only hands them to
     * FooKeyLifeCycleManagerImpl together with the matching current-id key.
     */
    private final String ALT_DST_MAC_KEY_ID = "ALT_DST_MAC_KEY_ID";
    private final String ALT_DST_DEK_KEY_ID = "ALT_DST_DEK_KEY_ID";
    private final String ALT_RM_KEK_KEY_ID = "ALT_RM_KEK_KEY_ID";
    private final String ALT_L_DEK_KEY_ID = "ALT_L_DEK_KEY_ID";
    private final String ALT_W_DEK_KEY_ID = "ALT_W_DEK_KEY_ID";
    /**
     * Keystore alias arguments passed with a key id to the abstract primitives; each pairs with
     * one CUR_ preference key, e.g. CRYPTO_L_DEK_KEK with CUR_L_DEK_KEY_ID.
     */
    protected final String CRYPTO_DST_DEK_KEK = "CRYPTO_DST_DEK_KEK";
    protected final String CRYPTO_RM_KEK_KEK = "CRYPTO_RM_KEK_KEK";
    protected final String CRYPTO_L_DEK_KEK = "CRYPTO_L_DEK_KEK";
    protected final String CRYPTO_W_DEK_KEK = "CRYPTO_W_DEK_KEK";
    protected final String CRYPTO_DST_MAC_KEK = "CRYPTO_DST_MAC_KEK";
    /**
     * Holds the key ids; the life-cycle managers receive this same instance, so ids they change
     * are the ids the helpers below read.
     */
    protected final SharedPreferences mSharedPreferences;
    /**
     * Loaded in the constructor; generateUniqueKeyId checks it so that a new id does not match an
     * alias already present when checked.
     */
    protected final KeyStore mKeyStore;
    /**
     * Raw RSA cipher initialised for private-key encryption by initRsaPrivate. Being static, every
     * engine instance uses the key set last by initIccKey or warmUp; it stays null until one of
     * them succeeds.
     */
    private static Cipher rsaCipher = null;
    /**
     * Modulus length in bytes of the key in rsaCipher, e.g. 128 for a 1024-bit modulus;
     * buildSignedDynamicApplicationData sizes its signing input from it.
     */
    private static int rsaCipherKeyLength = 0;
    /**
     * Replaced by an empty map in wipeCryptoParameters; subclasses reach it as a protected field.
     */
    protected Map<String, SecretKey> mKeys;
    /**
     * Protected map for subclasses; this class does not touch it after construction.
     */
    protected Map<String, FooMcbpCryptoEngineCipher> mCiphers;
    /**
     * Runs the Callables built by the keystore helpers, which lets callers submit two unwraps
     * before waiting on either.
     */
    private final ExecutorService mExecutorService;
    /**
     * The five managers are built at the end of initialize and are null before it;
     * wipeCryptoParameters and the get...KeyManager accessors rely on them.
     */
    private KeyLifeCycleManager mDatabaseStorageKeyManager;
    private KeyLifeCycleManager mDatabaseStorageMacKeyManager;
    private KeyLifeCycleManager mRemoteManagementKeyEncryptionKeyManager;
    private KeyLifeCycleManager mLocalDataEncryptionKeyManager;
    private KeyLifeCycleManager mWalletDataEncryptionKeyManager;
    /**
     * Receives onValidationFailure with a method name and an argument name whenever a public
     * method rejects missing input.
     */
    private FooInputValidationService mInputValidationService;
    /**
     * Set only by the three-argument constructor; null when the two-argument one is used.
     */
    private SecurityIncidentService mSecurityIncidentService;

    /**
     * Initializes crypto engine
     */
    public FooMcbpCryptoEngine(
            Context context,
            FooInputValidationService inputValidationService)
            throws GeneralSecurityException, IOException {
        // MODE_PRIVATE keeps the key-id file readable only by this app.
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        // AndroidKeyStore has to be loaded, with a null parameter, before aliases or keys can be
        // looked up.
        mKeyStore.load(null);
        mKeys = new HashMap<>();
        mCiphers = new HashMap<>();
        mExecutorService = Executors.newFixedThreadPool(DEFAULT_NUM_THREADS);
        mInputValidationService = inputValidationService;
    }

    /**
     * Initializes crypto engine
     */
    public FooMcbpCryptoEngine(
            Context context,
            FooInputValidationService inputValidationService,
            SecurityIncidentService securityIncidentService)
            throws GeneralSecurityException, IOException {
        // Runs the two-argument constructor first, so preferences, keystore, maps and pool exist
        // before the incident service is stored.
        this(context, inputValidationService);
        mSecurityIncidentService = securityIncidentService;
    }

    private SecurityIncidentService getSecurityIncidentService() {
        return mSecurityIncidentService;
    }

    /**
     * Returns the keystore key for an alias and id; initialize treats a null result for the
     * storage DEK as a missing key and regenerates all ids.
     */
    abstract SecretKey getKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

    /**
     * Encrypts with the keystore key named by alias and id. Callers pass the id read from
     * preferences, or explicit id bytes turned into a String, as the second encryptWalletData
     * does.
     */
    abstract byte[] encryptData(String keystoreAlias, String keyId, byte[] dataToEncrypt) throws GeneralSecurityException;

    /**
     * Inverse of encryptData for the same alias and id; the decrypt helpers and both rollover
     * helpers call it.
     */
    abstract byte[] unencryptData(String keystoreAlias, String keyId, byte[] encryptedData) throws GeneralSecurityException;

    /**
     * MACs data with the keystore MAC key; generateMac and isMacValid compare its outputs byte for
     * byte, so a stored MAC only validates if the same key and input give the same bytes.
     */
    abstract byte[] macData(String keystoreAlias, String keyId, final byte[] dataToMac) throws GeneralSecurityException;

    /**
     * Creates the keystore key for an alias and id. initialize calls it on every run, also when
     * the ids and keys already exist.
     */
    abstract void generateKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

    /**
     * MAC-key counterpart of generateKey, used for the storage MAC key and by the MAC rollover
     * helper.
     */
    abstract void generateMacKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

    /**
     * Subclass-specific cleanup; its result is ANDed into the return value of
     * wipeCryptoParameters.
     */
    abstract boolean wipeSpecificCryptoParameters();

    /**
     * Removes a key by id alone; reached through the rollover helpers' removeKey.
     */
    abstract void deleteKey(String keyId) throws KeyStoreException;

    /**
     * All five get...Crypto accessors return this engine, so every view shares the same keys,
     * preferences and thread pool.
     */
    @Override
    public DatabaseCrypto getDatabaseCrypto() {
        return this;
    }

    @Override
    public DatabaseUpgradeCrypto getDatabaseUpgradeCrypto() {
        return this;
    }

    @Override
    public RemoteManagementCrypto getRemoteManagementCrypto() {
        return this;
    }

    @Override
    public TransactionCrypto getTransactionCrypto() {
        return this;
    }

    @Override
    public WalletDataCrypto getWalletDataCrypto() {
        return this;
    }

    /**
     * Initializes the crypto engine and generates keys. This has to be called before using the
     * crypto engine.
     */
    protected void initialize() throws GeneralSecurityException {
        // Throughout, getKeyId is read afresh, so each generate call sees ids saved by
        // generateKeyIds just before.
        sLogUtils.beginLog("initialize");
        try {
            // When no storage-DEK id is stored or its key cannot be found, all five ids are
            // replaced, even ones that existed. The short-circuit || means getKey only runs when
            // an id is present.
            if (getKeyId(CUR_DST_DEK_KEY_ID) == null ||
                    getKey(CRYPTO_DST_DEK_KEK, getKeyId(CUR_DST_DEK_KEY_ID)) == null) {
                generateKeyIds();
            }
            sLogUtils.debugLog("generating CRYPTO_DST_DEK_KEK");
            generateKey(CRYPTO_DST_DEK_KEK, getKeyId(CUR_DST_DEK_KEY_ID));
            sLogUtils.debugLog("generating CRYPTO_DST_MAC_KEK");
            // The storage MAC key is the only one created through generateMacKey; the other four
            // use generateKey.
            generateMacKey(CRYPTO_DST_MAC_KEK, getKeyId(CUR_DST_MAC_KEY_ID));
            sLogUtils.debugLog("generating CRYPTO_RM_KEK_KEK");
            generateKey(CRYPTO_RM_KEK_KEK, getKeyId(CUR_RM_KEK_KEY_ID));
            sLogUtils.debugLog("generating CRYPTO_L_DEK_KEK");
            generateKey(CRYPTO_L_DEK_KEK, getKeyId(CUR_L_DEK_KEY_ID));
            sLogUtils.debugLog("generating CRYPTO_W_DEK_KEK");
            generateKey(CRYPTO_W_DEK_KEK, getKeyId(CUR_W_DEK_KEY_ID));
            // warmUp runs only after all five keys exist, because it encrypts and decrypts with
            // each of them.
            warmUp();
            // Adapter through which a life-cycle manager creates, uses and removes keys on this
            // engine; the MAC variant below differs only in createKey calling generateMacKey.
            FooRolloverHelper keyRolloverHelperImpl = new FooRolloverHelper() {
                @Override
                public String createUniqueKeyId() {
                    return generateUniqueKeyId();
                }

                @Override
                public void createKey(String keystoreAlias, String keyId) throws GeneralSecurityException {
                    generateKey(keystoreAlias, keyId);
                }

                @Override
                public byte[] encryptData(String keystoreAlias, String keyIdPreferenceKey, byte[] dataToEncrypt) throws GeneralSecurityException {
                    // The value named keyIdPreferenceKey is forwarded unchanged as the key id
                    // argument of the engine's encryptData.
                    return FooMcbpCryptoEngine.this.encryptData(keystoreAlias, keyIdPreferenceKey, dataToEncrypt);
                }

                @Override
                public byte[] decryptData(String keystoreAlias, String keyIdPreferenceKey, byte[] encryptedData) throws GeneralSecurityException {
                    return unencryptData(keystoreAlias, keyIdPreferenceKey, encryptedData);
                }

                @Override
                public void removeKey(String keyId) throws KeyStoreException {
                    deleteKey(keyId);
                }
            };
            FooRolloverHelper macRolloverHelperImpl = new FooRolloverHelper() {
                @Override
                public String createUniqueKeyId() {
                    return generateUniqueKeyId();
                }

                @Override
                public void createKey(String keystoreAlias, String keyId) throws GeneralSecurityException {
                    generateMacKey(keystoreAlias, keyId);
                }

                @Override
                public byte[] encryptData(String keystoreAlias, String keyIdPreferenceKey, byte[] dataToEncrypt) throws GeneralSecurityException {
                    return FooMcbpCryptoEngine.this.encryptData(keystoreAlias, keyIdPreferenceKey, dataToEncrypt);
                }

                @Override
                public byte[] decryptData(String keystoreAlias, String keyIdPreferenceKey, byte[] encryptedData) throws GeneralSecurityException {
                    return unencryptData(keystoreAlias, keyIdPreferenceKey, encryptedData);
                }

                @Override
                public void removeKey(String keyId) throws KeyStoreException {
                    deleteKey(keyId);
                }
            };
            sLogUtils.debugLog("generating DatabaseStorageKeyManager");
            // Each manager receives the shared preferences, a rollover helper, the current-id
            // preference key, the keystore alias and the alternate-id preference key, in that
            // order; only the storage MAC manager gets the MAC helper.
            mDatabaseStorageKeyManager = new FooKeyLifeCycleManagerImpl(mSharedPreferences,  keyRolloverHelperImpl, CUR_DST_DEK_KEY_ID, CRYPTO_DST_DEK_KEK, ALT_DST_DEK_KEY_ID, mInputValidationService);
            sLogUtils.debugLog("generating DatabaseStorageMacKeyManager");
            mDatabaseStorageMacKeyManager = new FooKeyLifeCycleManagerImpl(mSharedPreferences, macRolloverHelperImpl, CUR_DST_MAC_KEY_ID, CRYPTO_DST_MAC_KEK, ALT_DST_MAC_KEY_ID, mInputValidationService);
            sLogUtils.debugLog("generating RemoteManagementKeyEncryptionKeyManager");
            mRemoteManagementKeyEncryptionKeyManager = new FooKeyLifeCycleManagerImpl(mSharedPreferences, keyRolloverHelperImpl, CUR_RM_KEK_KEY_ID, CRYPTO_RM_KEK_KEK, ALT_RM_KEK_KEY_ID, mInputValidationService);
            sLogUtils.debugLog("generating LocalDataEncryptionKeyManager");
            mLocalDataEncryptionKeyManager = new FooKeyLifeCycleManagerImpl(mSharedPreferences, keyRolloverHelperImpl, CUR_L_DEK_KEY_ID, CRYPTO_L_DEK_KEK, ALT_L_DEK_KEY_ID, mInputValidationService);
            sLogUtils.debugLog("generating WalletDataEncryptionKeyManager");
            mWalletDataEncryptionKeyManager = new FooKeyLifeCycleManagerImpl(mSharedPreferences, keyRolloverHelperImpl, CUR_W_DEK_KEY_ID, CRYPTO_W_DEK_KEK, ALT_W_DEK_KEY_ID, mInputValidationService);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchProviderException | InvalidAlgorithmParameterException | UnrecoverableKeyException | KeyStoreException e) {
            // Each listed type already extends GeneralSecurityException; wrapping keeps the
            // original as the cause.
            throw new GeneralSecurityException(e);
        } finally {
            sLogUtils.endLog("initialize");
        }
    }

    /**
     * Exercises every key and software path once: a storage MAC, a round trip under each of the
     * four data keys, then a retail MAC, 3DES, a raw RSA operation and SHA-1 over throwaway data,
     * logging the first hash byte.
     */
    private void warmUp() throws GeneralSecurityException {
        sLogUtils.beginLog("warmUp");
        try {
            ByteArray dummyData = ByteArray.of("112233445566778899");
            generateMac(dummyData.getBytes());
            // Each round trip awaits the encrypt Future before submitting the decrypt; a keystore
            // failure surfaces from get as ExecutionException and is rethrown by the outer catch.
            unencryptUsingDataStorageDekKey(new DstDekEncryptedData(encryptUsingDataStorageDekKey(dummyData.getBytes()).get()));
            unencryptUsingLocalDekKey(new LocalDekEncryptedData(encryptUsingLocalDekKey(dummyData.getBytes()).get()));
            unencryptUsingWalletDekKey(new WalletDekEncryptedData(encryptUsingWalletDekKey(dummyData.getBytes()).get()));
            unencryptUsingRemoteKekKey(new RMKekEncryptedData(encryptUsingRemoteKekKey(dummyData.getBytes()).get()));
            // 80 random bytes and a 16-byte two-key 3DES key; mac returns 8 bytes, which des3 then
            // encrypts as a single CBC block.
            byte[] data = getRandom(80);
            final byte[] twoDesKey = getRandom(16);
            byte[] matrix;
            // Failures in this software part return quietly, so a failing mac, des3, initRsaKey or
            // RSA operation ends warmUp without an exception.
            try {
                matrix = mac(data, twoDesKey);
            } catch (GeneralSecurityException ignore) {
                return;
            }
            byte[] innerHash;
            try {
                innerHash = des3(matrix, twoDesKey, Mode.ENCRYPT);
            } catch (GeneralSecurityException e) {
                return;
            }
            int rsaKeyLgth = 0;
            try {
                // Loads a fixed RSA key through initRsaKey, which replaces the static rsaCipher
                // and rsaCipherKeyLength shared by all instances; a later initIccKey replaces them
                // again.
                rsaKeyLgth = initRsaKey(
                        new BigInteger("CDCF9FDA4FC8BDBE4F641A39CD858BF0C64C80CC2055C041FF32B53E6BD8DC51B3AFB13BF0D5E5DAB7537C63A84D3C19", 16),
                        new BigInteger("C89EB6CFA22566083268CE3F975850E0F3695FF199791A27394EB8E9137619C6DA65056F4D9BA4D733ACED9108F48443", 16),
                        new BigInteger("8935153C35307E7EDF98117BDE5907F5D98855DD6AE3D58154CC78D447E5E83677CA7627F5E3EE91CF8CFD97C588D2BB", 16),
                        new BigInteger("85BF248A6C18EEB0219B342A64E58B40A2463FF66650BC1A26347B460CF966849198AE4A33BD188F77C89E60B0A302D7", 16),
                        new BigInteger("BDFF1436301672F1B29C3EC7A4C6C4A5F54058A5925393BEAFB1EAA83050BBF27EC745ACBF2BA0B10FBE89E99B057725", 16)
                );
            } catch (GeneralSecurityException e) {
                return;
            }
            byte[] toSign;
            try {
                // An all-zero input as long as the modulus is numerically below the modulus, so
                // raw RSA accepts it.
                toSign = rsaCipher.doFinal(new byte[rsaKeyLgth]);
            } catch (GeneralSecurityException e) {
                return;
            }
            // innerHash comes first, then the RSA output; SHA-1 of the joined bytes yields 20
            // bytes, of which only the first is logged.
            byte[] allParts = new byte[toSign.length + innerHash.length];
            System.arraycopy(innerHash, 0, allParts, 0, innerHash.length);
            System.arraycopy(toSign, 0, allParts, innerHash.length, toSign.length);
            byte[] finalInputHash = sha1(allParts);
            if(finalInputHash != null) {
                LoggerHelper.e("Mdes", "Crypto library warmed up: " + finalInputHash[0], DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            } else {
                LoggerHelper.e("Mdes","Crypto library warmed up: sha1(inputHash) = null", DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            }
        } catch (Exception ex) {
            // Any other failure, including ExecutionException from the awaited Futures, is
            // rethrown with only its toString text; the cause is not attached.
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("warmUp");
        }
    }

    /**
     * Writes a fresh id under each of the five CUR_ preference keys; the ALT_ entries are left as
     * they are.
     */
    private void generateKeyIds() throws NoSuchAlgorithmException {
        sLogUtils.beginLog("generateKeyIds");
        saveKeyId(CUR_DST_DEK_KEY_ID, generateUniqueKeyId());
        saveKeyId(CUR_L_DEK_KEY_ID, generateUniqueKeyId());
        saveKeyId(CUR_RM_KEK_KEY_ID, generateUniqueKeyId());
        saveKeyId(CUR_W_DEK_KEY_ID, generateUniqueKeyId());
        saveKeyId(CUR_DST_MAC_KEY_ID, generateUniqueKeyId());
        sLogUtils.endLog("generateKeyIds");
    }

    protected void saveKeyId(String keyType, String keyId) {
        sLogUtils.beginLog("saveKeyId");
        sLogUtils.debugLog("keyType= " + keyType);
        sLogUtils.debugLog("keyId= " + keyId);
        // commit writes synchronously, so the id is stored before initialize generates the key
        // that uses it.
        mSharedPreferences.edit().putString(keyType, keyId).commit();
        sLogUtils.endLog("saveKeyId");
    }

    /**
     * The argument is a preference key such as CUR_L_DEK_KEY_ID, not an id; returns the stored id,
     * or null when none was saved.
     */
    private String getKeyId(String keyId) {
        return mSharedPreferences.getString(keyId, null);
    }

    /**
     * Draws ids until one is not already a keystore alias; returns null when the keystore lookup
     * throws.
     */
    private String generateUniqueKeyId() {
        sLogUtils.beginLog("generateUniqueKeyId");
        String keyId;
        try {
            do {
                keyId = generateKeyId();
            } while (mKeyStore.containsAlias(keyId));
            sLogUtils.debugLog("generated alias= " + keyId);
            return keyId;
        } catch (KeyStoreException e) {
            sLogUtils.errorLog("KeyStoreException " + e.getMessage());
            return null;
        } finally {
            sLogUtils.endLog("generateUniqueKeyId");
        }
    }

    /**
     * Hashes the decimal text of one random int with SHA-256 and hex-encodes it into 64 lowercase
     * characters; e.g. nextInt() = -123 hashes the four characters of "-123". Returns null when
     * either algorithm is unavailable.
     */
    protected String generateKeyId() {
        sLogUtils.beginLog("generateKeyId");
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            String randomNum = Integer.toString(random.nextInt());
            sLogUtils.debugLog("randomNum= " + randomNum);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] keyIdbytes = sha.digest(randomNum.getBytes());
            String keyId = new String(Hex.encodeHex(keyIdbytes));
            sLogUtils.debugLog("generated KeyId= " + keyId);
            return keyId;
        } catch (NoSuchAlgorithmException e) {
            sLogUtils.errorLog("NoSuchAlgorithmException " + e.getMessage());
            return null;
        } finally {
            sLogUtils.endLog("generateKeyId");
        }
    }

    @Override
    public KeyLifeCycleManager getDatabaseStorageKeyManager() {
        return mDatabaseStorageKeyManager;
    }

    @Override
    public KeyLifeCycleManager getLocalDataEncryptionKeyManager() {
        return mLocalDataEncryptionKeyManager;
    }

    @Override
    public KeyLifeCycleManager getRemoteManagementKeyEncryptionKeyManager() {
        return mRemoteManagementKeyEncryptionKeyManager;
    }

    @Override
    public KeyLifeCycleManager getWalletDataEncryptionKeyManager() {
        return mWalletDataEncryptionKeyManager;
    }

    @Override
    public boolean wipeCryptoParameters() {
        // Returns true only if every manager wipe and the subclass wipe report success. The &=
        // form evaluates its right side each time, so later wipes still run after an earlier one
        // fails. The managers must exist, i.e. initialize must have run.
        sLogUtils.beginLog("wipeCryptoParameters");
        boolean result = true;
        // Drops the key cache by swapping in a new map; the old map's entries are not cleared.
        mKeys = new HashMap<>();
        result &= mDatabaseStorageKeyManager.wipeKey();
        sLogUtils.debugLog("Wipe DatabaseStorageKeyManager= " + result);
        result &= mLocalDataEncryptionKeyManager.wipeKey();
        sLogUtils.debugLog("Wipe LocalDataEncryptionKeyManager= " + result);
        result &= mRemoteManagementKeyEncryptionKeyManager.wipeKey();
        sLogUtils.debugLog("Wipe RemoteManagementKeyEncryptionKeyManager= " + result);
        result &= mWalletDataEncryptionKeyManager.wipeKey();
        sLogUtils.debugLog("Wipe WalletDataEncryptionKeyManager= " + result);
        result &= mDatabaseStorageMacKeyManager.wipeKey();
        sLogUtils.debugLog("Wipe DatabaseStorageMacKeyManager= " + result);
        result &= wipeSpecificCryptoParameters();
        sLogUtils.debugLog("Wipe specific engine parameters= " + result);
        sLogUtils.endLog("wipeCryptoParameters");
        return result;
    }

    @Override
    public DstDekEncryptedData encryptDataForStorage(
            byte[] dataToBeEncrypted)
            throws GeneralSecurityException {
        sLogUtils.beginLog("encryptDataForStorage");
        try {
            sLogUtils.debugLog("dataToBeEncrypted= " + Utils.fromByteArrayToHexString(dataToBeEncrypted));
            // Blocks on the storage-DEK Future; interruption and ExecutionException become
            // GeneralSecurityException carrying only the text of the original.
            return new DstDekEncryptedData(encryptUsingDataStorageDekKey(dataToBeEncrypted).get());
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("encryptDataForStorage");
        }
    }

    @Override
    public byte[] unencryptStoredDataForUse(DstDekEncryptedData encryptedData) throws GeneralSecurityException {
        sLogUtils.beginLog("unencryptStoredDataForUse");
        try {
            sLogUtils.debugLog("dataToBeDecrypted= " + Utils.fromByteArrayToHexString(encryptedData.getEncryptedData()));
            // A null argument fails inside the try at the log line and is rethrown the same way as
            // a crypto failure.
            return unencryptUsingDataStorageDekKey(encryptedData).get();
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("unencryptStoredDataForUse");
        }
    }

    @Override
    public WalletDekEncryptedData encryptWalletData(CustomEncryptedData dataToBeEncrypted) {
        sLogUtils.beginLog("encryptWalletData");
        if ((dataToBeEncrypted == null) || (isNullOrEmpty(dataToBeEncrypted.getEncryptedData()))) {
            sLogUtils.debugLog("Data to be encrypted is not present");
            mInputValidationService.onValidationFailure("encryptWalletData", "CustomEncryptedData");
            return null;
        }
        try {
            byte[] unencryptedData = unencryptedCustomData(dataToBeEncrypted.getEncryptedData());
            sLogUtils.debugLog("dataToBeEncrypted= " + Utils.fromByteArrayToHexString(unencryptedData));
            return new WalletDekEncryptedData(encryptUsingWalletDekKey(unencryptedData).get());
        } catch (Exception e) {
            sLogUtils.errorLog(e, "crypto error in encryptDataUsingLocalDekKey");
            return null;
        } finally {
            sLogUtils.endLog("encryptWalletData");
        }
    }


    @Override
    public WalletDekEncryptedData encryptWalletData(byte[] walletDataKeyId, CustomEncryptedData dataToBeEncrypted) {
        sLogUtils.beginLog("encryptWalletData");
        if (isNullOrEmpty(walletDataKeyId)) {
            sLogUtils.debugLog("walletDataKeyId is not present");
            mInputValidationService.onValidationFailure("encryptWalletData", "walletDataKeyId");
            return null;
        }
        if ((dataToBeEncrypted == null) || (isNullOrEmpty(dataToBeEncrypted.getEncryptedData()))) {
            sLogUtils.debugLog("Data to be encrypted is not present");
            mInputValidationService.onValidationFailure("encryptWalletData", "CustomEncryptedData");
            return null;
        }
        try {
            byte[] unencryptedData = unencryptedCustomData(dataToBeEncrypted.getEncryptedData());
            sLogUtils.debugLog("dataToBeEncrypted= " + Utils.fromByteArrayToHexString(unencryptedData));
            sLogUtils.debugLog("walletDataKeyId= " + Utils.fromByteArrayToHexString(walletDataKeyId));
            return new WalletDekEncryptedData(encryptData(CRYPTO_W_DEK_KEK, new String(walletDataKeyId), unencryptedData));
        } catch (GeneralSecurityException e) {
            sLogUtils.errorLog(e, "crypto error in encryptDataUsingLocalDekKey");
            return null;
        } finally {
            sLogUtils.endLog("encryptWalletData");
        }
    }

    @Override
    public LocalDekEncryptedData encryptDataUsingLocalDekKey(final byte[] dataToBeEncrypted)
            throws GeneralSecurityException {
        sLogUtils.beginLog("encryptDataUsingLocalDekKey");
        try {
            sLogUtils.debugLog("dataToBeEncrypted= " + Utils.fromByteArrayToHexString(dataToBeEncrypted));
            Future<byte[]> result = encryptUsingLocalDekKey(dataToBeEncrypted);
            return new LocalDekEncryptedData(result.get());
        } catch (GeneralSecurityException | InterruptedException | ExecutionException e) {
            sLogUtils.errorLog(e, "crypto error in encryptDataUsingLocalDekKey");
            throw new GeneralSecurityException(e.toString());
        } finally {
            sLogUtils.endLog("encryptDataUsingLocalDekKey");
        }
    }

    @Override
    public RMKekEncryptedData encryptDataUsingRemoteKekKey(final byte[] dataToBeEncrypted)
            throws GeneralSecurityException {
        sLogUtils.beginLog("encryptDataUsingRemoteKekKey");
        try {
            sLogUtils.debugLog("dataToBeEncrypted= " + Utils.fromByteArrayToHexString(dataToBeEncrypted));
            // Remote-management counterpart of encryptDataUsingLocalDekKey, with the same waiting
            // and exception handling.
            Future<byte[]> result = encryptUsingRemoteKekKey(dataToBeEncrypted);
            return new RMKekEncryptedData(result.get());
        } catch (GeneralSecurityException | InterruptedException | ExecutionException e) {
            sLogUtils.errorLog(e, "crypto error in encryptDataUsingRemoteKekKey");
            throw new GeneralSecurityException(e.toString());
        } finally {
            sLogUtils.endLog("encryptDataUsingRemoteKekKey");
        }
    }

    @Override
    public RMKekEncryptedData generateEncryptedRgk() throws GeneralSecurityException {
        sLogUtils.beginLog("generateEncryptedRgk");
        try {
            // A 16-byte random key, i.e. an AES-128 key; the plain copy is zeroed once its wrapped
            // form has come back.
            byte[] unencryptedRgk = getRandomByteArray(DEFAULT_BLOCK_SIZE);
            Future<byte[]> encryptedRgkFuture = encryptUsingRemoteKekKey(unencryptedRgk);
            byte[] encryptedRgk = encryptedRgkFuture.get();
            sLogUtils.debugLog("encryptedRGK= " + Utils.fromByteArrayToHexString(encryptedRgk));
            clearByteArray(unencryptedRgk);
            return new RMKekEncryptedData(encryptedRgk);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("generateEncryptedRgk");
        }
    }

    /**
     * Unwraps the RGK and encrypts it, rather than signing it, with the supplied RSA public key
     * using OAEP with SHA-256; cmsdPublicKey must be an X.509 SubjectPublicKeyInfo encoding.
     */
    @Override
    public CmsDPublicKeyEncryptedData createSignedRgk(RMKekEncryptedData encryptedRgk,
                                                      byte[] cmsdPublicKey)
            throws GeneralSecurityException {
        sLogUtils.beginLog("createSignedRgk");
        try {
            sLogUtils.debugLog("cmsdPublicKey= " + Utils.fromByteArrayToHexString(cmsdPublicKey));
            sLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));
            Future<byte[]> result = unencryptUsingRemoteKekKey(encryptedRgk);
            byte[] unencryptedRgk = result.get();
            byte[] encryptedRgk1 = encryptRandomGeneratedKey(unencryptedRgk, cmsdPublicKey);
            sLogUtils.debugLog("signedRGK= " + Utils.fromByteArrayToHexString(encryptedRgk1));
            clearByteArray(unencryptedRgk);
            return new CmsDPublicKeyEncryptedData(encryptedRgk1);
        } catch (Exception e) {
            sLogUtils.errorLog(e, "crypto error in createSignedRgk");
            throw new GeneralSecurityException(e.toString());
        } finally {
            sLogUtils.endLog("createSignedRgk");
        }
    }

    /**
     * Unwraps the RGK, AES-ECB decrypts the supplied data with it without padding removal, and
     * rewraps the plain result under the remote-management KEK. The RGK-encrypted data must be a
     * multiple of 16 bytes; any failure yields null rather than an exception.
     */
    @Override
    public RMKekEncryptedData exchangeRgkForRmKek(RMKekEncryptedData encryptedRgk,
                                                  RgkEncryptedData rgkEncryptedData) {
        sLogUtils.beginLog("exchangeRgkForRmKek");
        try {
            sLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));
            Future<byte[]> result = unencryptUsingRemoteKekKey(encryptedRgk);
            byte[] unencryptedRgk = result.get();
            byte[] unencryptedData = aesEcb(
                    rgkEncryptedData.getEncryptedData(),
                    unencryptedRgk,
                    Mode.DECRYPT);
            RMKekEncryptedData rmKekEncryptedData =
                    new RMKekEncryptedData(
                            encryptUsingRemoteKekKey(unencryptedData).get());
            sLogUtils.debugLog("rmKekEncryptedData= " + Utils.fromByteArrayToHexString(rmKekEncryptedData.getEncryptedData()));
            clearByteArray(unencryptedRgk);
            clearByteArray(unencryptedData);
            return rmKekEncryptedData;
        } catch (Exception e) {
            sLogUtils.errorLog(e, "crypto error in exchangeRgkForRmKek");
            return null;
        } finally {
            sLogUtils.endLog("exchangeRgkForRmKek");
        }
    }

    /**
     * Expects ciphertext followed by an 8-byte AES-CBC MAC over that ciphertext. The MAC is
     * checked with the unwrapped MAC key, then the ciphertext is AES-CBC decrypted with the
     * unwrapped transport key and a zero IV, and ISO 7816 padding is stripped. Both unwraps are
     * submitted before either is awaited.
     */
    @Override
    public byte[] decryptPushedRemoteData(
            RMKekEncryptedData encryptedTransportKey,
            RMKekEncryptedData encryptedMacKey,
            byte[] encryptedPushedRemoteData)
            throws GeneralSecurityException {
        sLogUtils.beginLog("decryptPushedRemoteData");
        try {
            sLogUtils.debugLog("encryptedTransportKey= " + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
            Future<byte[]> unencryptedTransportKeyFuture = unencryptUsingRemoteKekKey(encryptedTransportKey);
            sLogUtils.debugLog("encryptedMacKey= " + Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
            Future<byte[]> unencryptedMacKeyFuture = unencryptUsingRemoteKekKey(encryptedMacKey);
            // dataLength must exceed 16, so the message needs at least 25 bytes; e.g. 40 bytes
            // split into 32 of ciphertext and 8 of MAC.
            int dataLength = encryptedPushedRemoteData.length - DEFAULT_BLOCK_SIZE / 2;
            if (dataLength <= DEFAULT_BLOCK_SIZE) {
                throw new GeneralSecurityException("Invalid responseData message");
            }
            byte[] data = new byte[dataLength];
            byte[] receivedMac = new byte[DEFAULT_BLOCK_SIZE / 2];
            System.arraycopy(encryptedPushedRemoteData, 0, data, 0, dataLength);
            sLogUtils.debugLog("encryptedPushedRemoteData without mac= " + Utils.fromByteArrayToHexString(data));
            System.arraycopy(encryptedPushedRemoteData, dataLength, receivedMac, 0, DEFAULT_BLOCK_SIZE / 2);
            sLogUtils.debugLog("receivedMac= " + Utils.fromByteArrayToHexString(receivedMac));
            byte[] calculatedMac = aesCbcMac(data, unencryptedMacKeyFuture.get());
            sLogUtils.debugLog("calculatedMac= " + Utils.fromByteArrayToHexString(calculatedMac));
            // Decryption only starts once all 8 MAC bytes match.
            if (!Arrays.equals(receivedMac, calculatedMac)) {
                throw new GeneralSecurityException("Calculated MAC does not match the received one");
            }
            byte[] unencryptedPushedData = aesCbcWithPadding(
                    data,
                    unencryptedTransportKeyFuture.get(),
                    Mode.DECRYPT);
            sLogUtils.debugLog("unencryptedPushedData= " + Utils.fromByteArrayToHexString(unencryptedPushedData));
            clearByteArray(calculatedMac);
            return unencryptedPushedData;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("decryptPushedRemoteData");
        }
    }

    /**
     * Returns the 32-byte SHA-256 of mobileKeySetId, then the session code, then the device
     * fingerprint decrypted with the wallet DEK; the fingerprint and the joined input are zeroed
     * afterwards.
     */
    @Override
    public byte[] calculateAuthenticationCode(
            SessionData sessionData,
            byte[] mobileKeySetId,
            WalletIdentificationDataProvider walletIdentificationDataProvider)
            throws GeneralSecurityException {
        sLogUtils.beginLog("calculateAuthenticationCode");
        sLogUtils.debugLog("sessionCode= " + Utils.fromByteArrayToHexString(sessionData.getSessionCode()));
        sLogUtils.debugLog("mobileKeySetId= " + Utils.fromByteArrayToHexString(mobileKeySetId));
        sLogUtils.debugLog("paymentAppInstanceId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));
        sLogUtils.debugLog("paymentAppProviderId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppProviderId()));
        sLogUtils.debugLog("encryptedDeviceFingerPrint= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getEncryptedDeviceFingerPrint().getEncryptedData()));
        try {
            Future<byte[]> result = unencryptUsingWalletDekKey(walletIdentificationDataProvider.getEncryptedDeviceFingerPrint());
            byte[] deviceFingerPrint = result.get();
            sLogUtils.debugLog("unencryptedDeviceFingerPrint= " + Utils.fromByteArrayToHexString(deviceFingerPrint));
            byte[] inputData = new byte[mobileKeySetId.length +
                    sessionData.getSessionCode().length +
                    deviceFingerPrint.length];
            System.arraycopy(mobileKeySetId, 0, inputData, 0, mobileKeySetId.length);
            int currentStartPosition = 0;
            currentStartPosition += mobileKeySetId.length;
            System.arraycopy(sessionData.getSessionCode(), 0, inputData, currentStartPosition, sessionData.getSessionCode().length);
            currentStartPosition += sessionData.getSessionCode().length;
            System.arraycopy(deviceFingerPrint, 0, inputData, currentStartPosition, deviceFingerPrint.length);
            byte[] authenticationCode = sha256(inputData);
            sLogUtils.debugLog("authenticationCode= " + Utils.fromByteArrayToHexString(authenticationCode));
            clearByteArray(inputData);
            clearByteArray(deviceFingerPrint);
            return authenticationCode;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("calculateAuthenticationCode");
        }
    }

    /**
     * Unwraps the DEK with the remote-management KEK, decrypts the ICC KEK with the DEK, then
     * decrypts the five RSA CRT components with the ICC KEK, each by AES-ECB and padding removal.
     * They are joined as U, P, Q, Dp, Dq and wrapped under the local DEK; initIccKey splits that
     * blob into five equal parts in the same order, so each component must decrypt to the same
     * length.
     */
    @Override
    public LocalDekEncryptedData exchangeIccKekForLocalDek(
            DekEncryptedData dekEncryptedIccKek,
            RMKekEncryptedData remoteManagementKekEncryptedDekKey,
            IccKekEncryptedKey iccKeyEncryptedData)
            throws GeneralSecurityException {
        sLogUtils.beginLog("exchangeIccKekForLocalDek");
        sLogUtils.debugLog("dekEncryptedIccKek= " + Utils.fromByteArrayToHexString(dekEncryptedIccKek.getEncryptedData()));
        sLogUtils.debugLog("remoteManagementKekEncryptedDekKey= " + Utils.fromByteArrayToHexString(remoteManagementKekEncryptedDekKey.getEncryptedData()));
        sLogUtils.debugLog("iccKeyEncryptedData Dp= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getDp().getEncryptedData()));
        sLogUtils.debugLog("iccKeyEncryptedData Dq= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getDq().getEncryptedData()));
        sLogUtils.debugLog("iccKeyEncryptedData P= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getP().getEncryptedData()));
        sLogUtils.debugLog("iccKeyEncryptedData Q= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getQ().getEncryptedData()));
        sLogUtils.debugLog("iccKeyEncryptedData U= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getU().getEncryptedData()));
        try {
            byte[] dekKey = unencryptUsingRemoteKekKey(remoteManagementKekEncryptedDekKey).get();
            byte[] iccKekKey = decryptWithPadding(
                    dekEncryptedIccKek.getEncryptedData(),
                    dekKey
            );
            byte[] iccKeyEncryptedU = iccKeyEncryptedData.getU().getEncryptedData();
            byte[] unencryptedU = decryptWithPadding(iccKeyEncryptedU, iccKekKey);
            ByteArray unencryptedIccKek = ByteArray.of(unencryptedU);
            byte[] iccKeyEncryptedP = iccKeyEncryptedData.getP().getEncryptedData();
            byte[] unencryptedP = decryptWithPadding(iccKeyEncryptedP, iccKekKey);
            unencryptedIccKek.append(ByteArray.of(unencryptedP));
            byte[] iccKeyEncryptedQ = iccKeyEncryptedData.getQ().getEncryptedData();
            byte[] unencryptedQ = decryptWithPadding(iccKeyEncryptedQ, iccKekKey);
            unencryptedIccKek.append(ByteArray.of(unencryptedQ));
            byte[] iccKeyEncryptedDp = iccKeyEncryptedData.getDp().getEncryptedData();
            byte[] unencryptedDp = decryptWithPadding(iccKeyEncryptedDp, iccKekKey);
            unencryptedIccKek.append(ByteArray.of(unencryptedDp));
            byte[] iccKeyEncryptedDq = iccKeyEncryptedData.getDq().getEncryptedData();
            byte[] unencryptedDq = decryptWithPadding(iccKeyEncryptedDq, iccKekKey);
            unencryptedIccKek.append(ByteArray.of(unencryptedDq));

            byte[] localDekKeyEncryptedData = encryptUsingLocalDekKey(unencryptedIccKek.getBytes()).get();
            sLogUtils.debugLog("concatenated encrypted Icc kek Using Local Dek = " + Utils.fromByteArrayToHexString(localDekKeyEncryptedData));
            clearByteArray(unencryptedIccKek.getBytes());
            clearByteArray(dekKey);
            clearByteArray(iccKekKey);
            return new LocalDekEncryptedData(localDekKeyEncryptedData);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("exchangeIccKekForLocalDek");
        }
    }

    /**
     * Unwraps the DEK with the remote-management KEK, AES-ECB decrypts the data without padding
     * removal, so its length must be a multiple of 16, and rewraps the plain result under the
     * local DEK.
     */
    @Override
    public LocalDekEncryptedData exchangeDekForLocalDek(
            DekEncryptedData dekEncryptedData,
            RMKekEncryptedData encryptedDekKey)
            throws GeneralSecurityException {
        sLogUtils.beginLog("exchangeDekForLocalDek");
        sLogUtils.debugLog("dekEncryptedData = " + Utils.fromByteArrayToHexString(dekEncryptedData.getEncryptedData()));
        sLogUtils.debugLog("encryptedDekKey = " + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
        try {
            byte[] unencryptedDekKey = unencryptUsingRemoteKekKey(encryptedDekKey).get();
            byte[] unencryptedData = decryptWithoutPadding(
                    dekEncryptedData.getEncryptedData(),
                    unencryptedDekKey
            );
            byte[] localDekKeyEncryptedData = encryptUsingLocalDekKey(unencryptedData).get();
            sLogUtils.debugLog("localDekKeyEncryptedData = " + Utils.fromByteArrayToHexString(localDekKeyEncryptedData));
            clearByteArray(unencryptedDekKey);
            clearByteArray(unencryptedData);
            return new LocalDekEncryptedData(localDekKeyEncryptedData);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("exchangeDekForLocalDek");
        }
    }

    /**
     * Builds a request of 3 counter bytes, AES-CTR ciphertext and an 8-byte MAC. Session keys are
     * the first 16 bytes of HMAC-SHA256 over the session code, keyed with the unwrapped transport
     * and MAC keys; the IV comes from the counter with isMpaToCms true, and the MAC covers only
     * the ciphertext.
     */
    @Override
    public TransportKeyEncryptedData buildRemoteServiceRequest(
            final RMKekEncryptedData encryptedTransportKey,
            final RMKekEncryptedData encryptedMacKey,
            final byte[] serviceRequestData,
            WalletIdentificationDataProvider walletIdentificationDataProvider,
            final SessionData sessionData,
            final int counter)
            throws GeneralSecurityException {
        sLogUtils.beginLog("buildRemoteServiceRequest");
        sLogUtils.debugLog("encryptedTransportKey = " + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
        sLogUtils.debugLog("encryptedMacKey = " + Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
        sLogUtils.debugLog("serviceRequestData = " + Utils.fromByteArrayToHexString(serviceRequestData));
        sLogUtils.debugLog("sessionData = " + Utils.fromByteArrayToHexString(sessionData.getSessionCode()));
        try {
            // The MAC-key unwrap is submitted first and awaited only after the transport-key work,
            // so both keystore operations overlap.
            Future<byte[]> unencryptedMacKey = unencryptUsingRemoteKekKey(encryptedMacKey);
            byte[] unencryptedTransportKey = unencryptUsingRemoteKekKey(encryptedTransportKey).get();
            byte[] derivedMobileSessionKey = deriveMobileSessionKey(unencryptedTransportKey, sessionData.getSessionCode());
            byte[] encryptedRequestData = encryptServiceRequest(serviceRequestData, derivedMobileSessionKey, counter);
            sLogUtils.debugLog("encryptedRequestData= " + Utils.fromByteArrayToHexString(encryptedRequestData));
            byte[] derivedMacKey = deriveMobileSessionKey(unencryptedMacKey.get(), sessionData.getSessionCode());
            byte[] mac = aesCbcMac(encryptedRequestData, derivedMacKey);
            sLogUtils.debugLog("mac= " + Utils.fromByteArrayToHexString(mac));
            byte[] iv = buildIvFromCounters(counter, true);
            sLogUtils.debugLog("generated counters= " + Utils.fromByteArrayToHexString(iv));
            // E.g. 20 bytes of ciphertext give 3 + 20 + 8 = 31 bytes.
            byte[] responseDataWithMac = new byte[3 + encryptedRequestData.length + mac.length];
            // Copies IV bytes 1 to 3: byte 1 is zero and bytes 2 and 3 hold the counter
            // big-endian, so counter 0x0102 gives 00 01 02. The direction byte 0 is not sent.
            System.arraycopy(iv, 1, responseDataWithMac, 0, 3);
            System.arraycopy(encryptedRequestData, 0, responseDataWithMac, 3, encryptedRequestData.length);
            System.arraycopy(mac, 0, responseDataWithMac, encryptedRequestData.length + 3, mac.length);
            sLogUtils.debugLog("encrypted serviceRequest= " + Utils.fromByteArrayToHexString(responseDataWithMac));
            clearByteArray(unencryptedTransportKey);
            clearByteArray(derivedMobileSessionKey);
            clearByteArray(encryptedRequestData);
            clearByteArray(derivedMacKey);
            clearByteArray(mac);
            clearByteArray(iv);
            return new TransportKeyEncryptedData(responseDataWithMac);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("buildRemoteServiceRequest");
        }
    }

    /**
     * Mirror of buildRemoteServiceRequest: both keys are unwrapped concurrently, session keys are
     * derived from the session code the same way, and validateMacAndDecryptServiceResponse checks
     * the MAC and decrypts.
     */
    @Override
    public byte[] decryptRemoteServiceResponse(final RMKekEncryptedData encryptedTransportKey,
                                               final RMKekEncryptedData encryptedMacKey,
                                               final TransportKeyEncryptedData encryptedResponseData,
                                               final SessionData sessionData)
            throws GeneralSecurityException {
        sLogUtils.beginLog("decryptRemoteServiceResponse");
        sLogUtils.debugLog("encryptedTransportKey= " + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
        sLogUtils.debugLog("encryptedMacKey= " + Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
        sLogUtils.debugLog("encryptedResponseData= " + Utils.fromByteArrayToHexString(encryptedResponseData.getEncryptedData()));
        sLogUtils.debugLog("sessionData= " + Utils.fromByteArrayToHexString(sessionData.getSessionCode()));
        try {
            Future<byte[]> unencryptedTransportKeyFuture = unencryptUsingRemoteKekKey(encryptedTransportKey);
            Future<byte[]> unencryptedMacKey = unencryptUsingRemoteKekKey(encryptedMacKey);
            byte[] derivedTransportKey = deriveMobileSessionKey(unencryptedTransportKeyFuture.get(), sessionData.getSessionCode());
            byte[] derivedMacKey = deriveMobileSessionKey(unencryptedMacKey.get(), sessionData.getSessionCode());
            final byte[] responseData = validateMacAndDecryptServiceResponse(encryptedResponseData.getEncryptedData(), derivedMacKey, derivedTransportKey);
            sLogUtils.debugLog("serviceResponse= " + Utils.fromByteArrayToHexString(responseData));
            clearByteArray(derivedTransportKey);
            clearByteArray(derivedMacKey);
            return responseData;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("decryptRemoteServiceResponse");
        }
    }

    @Override
    public KeyLifeCycleManager getDatabaseStorageMacKeyManager() {
        return mDatabaseStorageMacKeyManager;
    }

    @Override
    public boolean isMacValid(byte[] encryptedData, byte[] mac) throws GeneralSecurityException {
        // Recomputes the MAC with the key currently stored under CUR_DST_MAC_KEY_ID; data MACed
        // under another key id does not match.
        byte[] localEncryptedMac = generateMac(encryptedData);
        if (!Arrays.equals(mac, localEncryptedMac)) {
            return false;
        }
        return true;
    }

    @Override
    public byte[] generateMac(byte[] encryptedData) throws GeneralSecurityException {
        try {
            // The key id is read from preferences at call time.
            return macData(CRYPTO_DST_MAC_KEK, getKeyId(CUR_DST_MAC_KEY_ID), encryptedData);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | InvalidKeyException e) {
            // the error is passed on to the caller
            throw e;
        }
    }

    @Override
    public byte[] generateMac(byte[] dataStorageMacKeyId, byte[] encryptedData) throws GeneralSecurityException {
        // Uses the MAC key whose id is passed as bytes, decoded with the default charset, rather
        // than the current id.
        return macData(CRYPTO_DST_MAC_KEK, new String(dataStorageMacKeyId), encryptedData);
    }

    @Override
    public int initIccKey(LocalDekEncryptedData encryptedIccKey) throws GeneralSecurityException {
        // Decrypts the local-DEK blob built by exchangeIccKekForLocalDek, splits it into five
        // equal parts read as U, P, Q, dP, dQ, and loads them as the shared RSA signing key.
        // Returns the modulus length in bytes.
        sLogUtils.beginLog("initIccKey");
        if (encryptedIccKey == null
                || encryptedIccKey.getEncryptedData() == null
                || encryptedIccKey.getEncryptedData().length == 0) {
            throw new GeneralSecurityException("Icc key components not present");
        }
        sLogUtils.debugLog("PERF initIccKey\tunencrypt\tb\t%s", System.currentTimeMillis());
        try {
            ByteArray unencrypted = ByteArray.of(unencryptUsingLocalDekKey(encryptedIccKey).get());
            // Integer division: e.g. a 320-byte blob gives five 64-byte parts. Since the last part
            // ends at size * 5, any remainder bytes are left out.
            int size = unencrypted.getBytes().length / 5;
            int startIndex = 0;
            int endIndex = startIndex + size;
            // Parsing the hex text with radix 16 keeps each component non-negative even when its
            // first byte is 0x80 or above.
            BigInteger u = new BigInteger(new String(Hex.encodeHex(unencrypted.copyOfRange(startIndex, endIndex).getBytes())), 16);
            startIndex = endIndex;
            endIndex = startIndex + size;
            BigInteger p = new BigInteger(new String(Hex.encodeHex(unencrypted.copyOfRange(startIndex, endIndex).getBytes())), 16);
            startIndex = endIndex;
            endIndex = startIndex + size;
            BigInteger q = new BigInteger(new String(Hex.encodeHex(unencrypted.copyOfRange(startIndex, endIndex).getBytes())), 16);
            startIndex = endIndex;
            endIndex = startIndex + size;
            BigInteger dP = new BigInteger(new String(Hex.encodeHex(unencrypted.copyOfRange(startIndex, endIndex).getBytes())), 16);
            startIndex = endIndex;
            endIndex = size * 5;
            BigInteger dq = new BigInteger(new String(Hex.encodeHex(unencrypted.copyOfRange(startIndex, endIndex).getBytes())), 16);
            sLogUtils.debugLog("PERF initIccKey\tunencrypt\te\t%s", System.currentTimeMillis());
            return initRsaKey(u, p, q, dP, dq);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InterruptedException | ExecutionException ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("initIccKey");
        }
    }

    /**
     * Initializes RSA cipher for signing data with CDA data
     */
    private int initRsaKey(BigInteger a, BigInteger p, BigInteger q, BigInteger dP, BigInteger dq) throws GeneralSecurityException {
        // Rebuilds the full CRT key from p, q, dP and dq, with a passed as the CRT coefficient,
        // and returns the modulus length in whole bytes.
        sLogUtils.beginLog("initRsaKey");
        sLogUtils.debugLog("PERF initIccKey\tcalc n\tb\t%s", System.currentTimeMillis());
        BigInteger n = p.multiply(q);
        sLogUtils.debugLog("PERF initIccKey\tcalc n\te\t%s", System.currentTimeMillis());
        sLogUtils.debugLog("PERF initIccKey\tcalc e\tb\t%s", System.currentTimeMillis());
        // Because dP is d mod (p - 1), its inverse modulo p - 1 equals the public exponent
        // whenever that exponent is smaller than p - 1, as 3 or 65537 are for primes of realistic
        // size.
        BigInteger e = dP.modInverse(p.subtract(BigInteger.ONE));
        sLogUtils.debugLog("PERF initIccKey\tcalc e\te\t%s", System.currentTimeMillis());
        sLogUtils.debugLog("PERF initIccKey\tcalc d\tb\t%s", System.currentTimeMillis());
        // d is the inverse of e modulo lcm(p - 1, q - 1), computed as (p - 1)(q - 1) / gcd(p - 1,
        // q - 1); e.g. p = 11, q = 17 gives 10 * 16 / 2 = 80.
        BigInteger d = e.modInverse(
                p.subtract(BigInteger.ONE)
                        .multiply(q.subtract(BigInteger.ONE))
                        .divide(p.subtract(BigInteger.ONE).gcd(q.subtract(BigInteger.ONE))));
        sLogUtils.debugLog("PERF initIccKey\tcalc d\tb\t%s", System.currentTimeMillis());
        sLogUtils.debugLog("PERF initIccKey\tgen rsa\tb\t%s", System.currentTimeMillis());
        KeyFactory factory = KeyFactory.getInstance("RSA");
        RSAPrivateKey privateKey = (RSAPrivateKey) factory.generatePrivate(
                new RSAPrivateCrtKeySpec(n, e, d, p, q, dP, dq, a));
        sLogUtils.debugLog("PERF initIccKey\tgen rsa\te\t%s", System.currentTimeMillis());
        sLogUtils.debugLog("PERF initIccKey\tinit rsa priv\tb\t%s", System.currentTimeMillis());
        initRsaPrivate(privateKey, n.bitLength() / Byte.SIZE);
        sLogUtils.debugLog("PERF initIccKey\tinit rsa priv\te\t%s", System.currentTimeMillis());
        sLogUtils.debugLog("PERF initIccKey\te\t%s", System.currentTimeMillis());
        // Rounded down to whole bytes: a 1024-bit modulus gives 128.
        int rsaKeyLength = n.bitLength() / Byte.SIZE;
        sLogUtils.endLog("initRsaKey");
        return rsaKeyLength;
    }

    @Override
    public LocalDekEncryptedData deriveSessionKeyFromSingleUseKey(PinDataProvider pinDataProvider,
                                                                  LocalDekEncryptedData encryptedSingleUseKey)
            throws GeneralSecurityException {
        // Unwraps the single-use key with the local DEK and the PIN with the wallet DEK, mixes the
        // PIN into the key, and rewraps the result under the local DEK.
        sLogUtils.beginLog("deriveSessionKeyFromSingleUseKey");
        sLogUtils.debugLog("PERF deriveSessionKeyFromSingleUseKey\tb\t%s", System.currentTimeMillis());
        try {
            sLogUtils.debugLog("PERF beginning double decryption\tb\t%s", System.currentTimeMillis());
            Future<byte[]> singleUseKey = unencryptUsingLocalDekKey(encryptedSingleUseKey);
            sLogUtils.debugLog("unencryptedSingleUseKeyFuture =" + singleUseKey.get());
            byte[] mobilePin = unencryptUsingWalletDekKey(pinDataProvider.getEncryptedCurrentPin()).get();
            sLogUtils.debugLog("unencryptedMobilePin =" + mobilePin);
            int mobilePinLen = mobilePin.length;
            byte[] shiftedMobilePin = new byte[mobilePinLen];
            // Each PIN byte is shifted left by one bit and cut to 8 bits; e.g. 0x31 becomes 0x62
            // and 0x85 becomes 0x0A.
            for (int i = 0; i < mobilePinLen; i++) {
                shiftedMobilePin[i] = (byte) (mobilePin[i] << 1);
            }
            sLogUtils.debugLog("shiftedPin =" + shiftedMobilePin);

            // get() returns the same array as before, so the XOR below edits the decrypted key in
            // place.
            byte[] sessionKey = singleUseKey.get();
            sLogUtils.debugLog("PERF beginning double decryption\te\t%s", System.currentTimeMillis());
            // At most the first 8 PIN bytes are used; each is XORed into key byte i and byte i +
            // 8, so the key needs at least limit + 8 bytes. E.g. a 4-byte PIN changes bytes 0-3
            // and 8-11.
            int limit = 8;
            if (mobilePin.length < 8) {
                limit = mobilePin.length;
            }
            sLogUtils.debugLog("sessionKey %d, len=%d", sessionKey.length, limit);
            for (int i = 0; i < limit; i++) {
                sessionKey[i] = (byte) ((sessionKey[i] ^ shiftedMobilePin[i]) & 0xFF);
                sessionKey[i + 8] = (byte) ((sessionKey[i + 8] ^ shiftedMobilePin[i]) & 0xFF);
            }
            sLogUtils.debugLog("sessionKey =" + sessionKey);

            byte[] encryptedSessionKey = encryptUsingLocalDekKey(sessionKey).get();
            sLogUtils.debugLog("encryptedSessionKey =" + encryptedSessionKey);
            clearByteArray(sessionKey);
            clearByteArray(mobilePin);
            clearByteArray(shiftedMobilePin);
            clearByteArray(sessionKey);
            sLogUtils.debugLog("PERF deriveSessionKeyFromSingleUseKey\te\t%s", System.currentTimeMillis());
            return new LocalDekEncryptedData(encryptedSessionKey);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("deriveSessionKeyFromSingleUseKey");
        }
    }

    @Override
    public RgkEncryptedData encryptPinBlockWithRgk(RMKekEncryptedData encryptedRgk,
                                                   WalletIdentificationDataProvider walletIdentificationDataProvider,
                                                   WalletDekEncryptedData walletDekEncryptedData)
            throws GeneralSecurityException {

        // Unwraps the RGK, decrypts the PIN with the wallet DEK and builds an encrypted PIN block
        // bound to the payment app instance id. A missing instance id is reported and thrown
        // before any keystore work starts.
        sLogUtils.beginLog("encryptPinBlockWithRgk");
        sLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));
        sLogUtils.debugLog("walletDekEncryptedData= " + Utils.fromByteArrayToHexString(walletDekEncryptedData.getEncryptedData()));
        if (walletIdentificationDataProvider == null || isNullOrEmpty(walletIdentificationDataProvider.getPaymentAppInstanceId())) {
            sLogUtils.debugLog("PaymentAppInstanceId is not present");
            mInputValidationService.onValidationFailure("encryptPinBlockWithRgk", "WalletIdentificationDataProvider");
            throw new GeneralSecurityException("PaymentAppInstanceId is not present");
        }
        try {
            Future<byte[]> result = unencryptUsingRemoteKekKey(encryptedRgk);
            byte[] unencryptedRgk = result.get();
            byte[] pinData = unencryptUsingWalletDekKey(walletDekEncryptedData).get();
            sLogUtils.debugLog("paymentAppInstanceId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));
            byte[] unencryptedPaymentInstanceId = walletIdentificationDataProvider.getPaymentAppInstanceId();
            sLogUtils.debugLog("unencryptedPaymentInstanceId= " + Utils.fromByteArrayToHexString(unencryptedPaymentInstanceId));
            byte[] encryptedPinBlock = encryptPinBlock(pinData, new String(unencryptedPaymentInstanceId), unencryptedRgk);
            sLogUtils.debugLog("encryptedPinBlock= " + Utils.fromByteArrayToHexString(encryptedPinBlock));
            clearByteArray(unencryptedPaymentInstanceId);
            return new RgkEncryptedData(encryptedPinBlock);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("encryptPinBlockWithRgk");
        }
    }

    @Override
    public DekEncryptedData encryptPinBlockWithDek(RMKekEncryptedData encryptedDekKey,
                                                   WalletIdentificationDataProvider walletIdentificationDataProvider,
                                                   WalletDekEncryptedData walletDekEncryptedData)
            throws GeneralSecurityException {
        // Same PIN block construction as encryptPinBlockWithRgk, keyed with the DEK unwrapped from
        // encryptedDekKey instead of the RGK.
        sLogUtils.beginLog("encryptPinBlockWithDek");
        sLogUtils.debugLog("encryptedDekKey= " + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
        sLogUtils.debugLog("walletDekEncryptedData= " + Utils.fromByteArrayToHexString(walletDekEncryptedData.getEncryptedData()));
        if (walletIdentificationDataProvider == null || isNullOrEmpty(walletIdentificationDataProvider.getPaymentAppInstanceId())) {
            sLogUtils.debugLog("PaymentAppInstanceId is not present");
            mInputValidationService.onValidationFailure("encryptPinBlockWithRgk", "WalletIdentificationDataProvider");
            throw new GeneralSecurityException("PaymentAppInstanceId is not present");
        }
        try {
            Future<byte[]> result = unencryptUsingRemoteKekKey(encryptedDekKey);
            byte[] unencryptedDekKey = result.get();
            byte[] pinData = unencryptUsingWalletDekKey(walletDekEncryptedData).get();
            sLogUtils.debugLog("paymentAppInstanceId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));
            byte[] unencryptedPaymentInstanceId = walletIdentificationDataProvider.getPaymentAppInstanceId();
            sLogUtils.debugLog("unencryptedPaymentInstanceId= " + Utils.fromByteArrayToHexString(unencryptedPaymentInstanceId));
            byte[] encryptedPinBlock = encryptPinBlock(pinData, new String(unencryptedPaymentInstanceId), unencryptedDekKey);
            sLogUtils.debugLog("paymentAppInstanceId= " + Utils.fromByteArrayToHexString(encryptedPinBlock));
            clearByteArray(unencryptedPaymentInstanceId);
            return new DekEncryptedData(encryptedPinBlock);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("encryptPinBlockWithDek");
        }
    }

    @Override
    public LocalDekEncryptedData encryptSessionKey(byte[] unencryptedSessionKey) {
        // Wraps a plain session key under the local DEK; failures are logged and return null.
        sLogUtils.beginLog("encryptSessionKey");
        sLogUtils.debugLog("PERF encryptSessionKey\tb\t%s", System.currentTimeMillis());
        try {
            LocalDekEncryptedData encryptedSessionKey = new LocalDekEncryptedData(encryptUsingLocalDekKey(unencryptedSessionKey).get());
            sLogUtils.debugLog("LocalDekEncryptedData= " + encryptedSessionKey.getEncryptedData());
            sLogUtils.debugLog("PERF encryptSessionKey\te\t%s", System.currentTimeMillis());
            return encryptedSessionKey;
        } catch (Exception ex) {
            sLogUtils.errorLog(ex, "crypto error in encryptSessionKey");
            return null;
        }finally {
            sLogUtils.endLog("encryptSessionKey");
        }
    }

    @Override
    public LocalDekEncryptedData getLocalDekEncryptedIdn(RMKekEncryptedData remoteManagementKekEncryptedDekKey,
                                                         DekEncryptedData dekIdn) throws GeneralSecurityException {
        // Unwraps the DEK, AES-ECB decrypts the IDN without padding removal and keeps 8 bytes: the
        // last 8 of a 16-byte plaintext or all of an 8-byte one. Any other length raises
        // IllegalArgumentException, which the catch turns into GeneralSecurityException.
        sLogUtils.beginLog("getLocalDekEncryptedIdn");
        sLogUtils.debugLog("encryptedDekKey= " + remoteManagementKekEncryptedDekKey.getEncryptedData());
        sLogUtils.debugLog("encryptedIdn= " + dekIdn.getEncryptedData());
        try {
            byte[] unencryptedDekKey = unencryptUsingRemoteKekKey(remoteManagementKekEncryptedDekKey).get();
            byte[] unencryptedIdn = decryptWithoutPadding(
                    dekIdn.getEncryptedData(),
                    unencryptedDekKey
            );
            byte[] idn;
            if (unencryptedIdn != null && unencryptedIdn.length == 16) {
                idn = new byte[8];
                System.arraycopy(unencryptedIdn, 8, idn, 0, 8);
            } else if (unencryptedIdn != null && unencryptedIdn.length == 8) {
                idn = unencryptedIdn;
            } else {
                throw new IllegalArgumentException("Invalid IDN");
            }
            byte[] localDekKeyEncryptedData = encryptUsingLocalDekKey(idn).get();
            sLogUtils.debugLog("localDekKeyEncryptedData= " + Utils.fromByteArrayToHexString(localDekKeyEncryptedData));
            clearByteArray(unencryptedDekKey);
            clearByteArray(unencryptedIdn);
            return new LocalDekEncryptedData(localDekKeyEncryptedData);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("getLocalDekEncryptedIdn");
        }
    }

    //region Internal Helpers

    Future<byte[]> encryptUsingLocalDekKey(final byte[] dataToEncrypt) throws GeneralSecurityException {
        // The current local-DEK id is read inside call(), i.e. when the pool runs the task, not
        // when it is submitted; the other keystore helpers below work the same way.
        Callable<byte[]> encryptOperation = new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return encryptData(CRYPTO_L_DEK_KEK, getKeyId(CUR_L_DEK_KEY_ID), dataToEncrypt);
            }
        };
        // Keystore errors are not thrown here; they come back from Future.get as
        // ExecutionException.
        return mExecutorService.submit(encryptOperation);
    }

    Future<byte[]> unencryptUsingLocalDekKey(final LocalDekEncryptedData encryptedData) throws GeneralSecurityException {
        Callable<byte[]> decryptOperation = new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return unencryptData(CRYPTO_L_DEK_KEK, getKeyId(CUR_L_DEK_KEY_ID), encryptedData.getEncryptedData());
            }
        };
        return mExecutorService.submit(decryptOperation);
    }

    /**
     * Wallet-DEK helpers, used for the PIN, the device fingerprint and wallet data.
     */
    Future<byte[]> encryptUsingWalletDekKey(final byte[] dataToEncrypt) throws GeneralSecurityException {
        Callable<byte[]> encryptOperation = new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return encryptData(CRYPTO_W_DEK_KEK, getKeyId(CUR_W_DEK_KEY_ID), dataToEncrypt);
            }
        };
        return mExecutorService.submit(encryptOperation);
    }

    Future<byte[]> unencryptUsingWalletDekKey(final WalletDekEncryptedData encryptedData) throws GeneralSecurityException {
        Callable<byte[]> decryptOperation = new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return unencryptData(CRYPTO_W_DEK_KEK, getKeyId(CUR_W_DEK_KEY_ID), encryptedData.getEncryptedData());
            }
        };
        return mExecutorService.submit(decryptOperation);
    }

    /**
     * Decrypts with the key built into the app configuration, using AES-ECB and ISO 7816 padding
     * removal.
     */
    private byte[] unencryptedCustomData(final byte[] encryptedData) throws GeneralSecurityException {
        return aesEcbWithPadding(encryptedData, BuildConfig.SHARED_KEY, Mode.DECRYPT);
    }

    /**
     * Storage-DEK helpers, used by encryptDataForStorage, unencryptStoredDataForUse and warmUp.
     */
    Future<byte[]> encryptUsingDataStorageDekKey(final byte[] dataToEncrypt) throws GeneralSecurityException {
        Callable<byte[]> encryptOperation = new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return encryptData(CRYPTO_DST_DEK_KEK, getKeyId(CUR_DST_DEK_KEY_ID), dataToEncrypt);
            }
        };
        return mExecutorService.submit(encryptOperation);
    }

    Future<byte[]> unencryptUsingDataStorageDekKey(final DstDekEncryptedData encryptedData) throws GeneralSecurityException {
        Callable<byte[]> decryptOperation = new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return unencryptData(CRYPTO_DST_DEK_KEK, getKeyId(CUR_DST_DEK_KEY_ID), encryptedData.getEncryptedData());
            }
        };
        return mExecutorService.submit(decryptOperation);
    }

    /**
     * Remote-management KEK helpers, which wrap and unwrap the RGK, the DEKs and the transport and
     * MAC keys handled above.
     */
    Future<byte[]> encryptUsingRemoteKekKey(final byte[] dataToEncrypt) throws GeneralSecurityException {
        Callable<byte[]> encryptOperation = new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return encryptData(CRYPTO_RM_KEK_KEK, getKeyId(CUR_RM_KEK_KEY_ID), dataToEncrypt);
            }
        };
        return mExecutorService.submit(encryptOperation);
    }

    Future<byte[]> unencryptUsingRemoteKekKey(final RMKekEncryptedData encryptedData) throws GeneralSecurityException {
        Callable<byte[]> decryptOperation = new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return unencryptData(CRYPTO_RM_KEK_KEK, getKeyId(CUR_RM_KEK_KEY_ID), encryptedData.getEncryptedData());
            }
        };
        return mExecutorService.submit(decryptOperation);
    }

    byte[] decryptWithPadding(byte[] encryptedData, byte[] key)
            throws GeneralSecurityException {
        return aesEcbWithPadding(encryptedData, key, Mode.DECRYPT);
    }

    byte[] decryptWithoutPadding(byte[] encryptedData, byte[] key)
            throws GeneralSecurityException {
        return aesEcb(encryptedData, key, Mode.DECRYPT);
    }

    /**
     * Encryption adds 1 to 16 padding bytes before AES-ECB; decryption strips padding found within
     * the last block.
     */
    final byte[] aesEcbWithPadding(final byte[] data, final byte[] unencryptedKey, final Mode mode)
            throws GeneralSecurityException {
        if (mode == Mode.ENCRYPT) {
            byte[] inputWithPadding = addIso7816Padding(data);
            return aesEcb(inputWithPadding, unencryptedKey, Mode.ENCRYPT);
        } else {
            byte[] unencryptedInputWithPadding = aesEcb(data, unencryptedKey, Mode.DECRYPT);
            return removeIso7816Padding(unencryptedInputWithPadding);
        }
    }

    /**
     * Walks back from the last byte over at most blockSize bytes, counting each, and at the first
     * 0x80 returns the bytes before it; e.g. 16 bytes ending 80 00 00 give the first 13. Without a
     * 0x80 in that window the input comes back unchanged; null or shorter input throws.
     */
    byte[] removeIso7816Padding(final byte[] data, final int blockSize) throws GeneralSecurityException {
        sLogUtils.beginLog("removeIso7816Padding");
        sLogUtils.debugLog("blockSize= " + blockSize);
        if (data == null || data.length < blockSize) {
            throw new GeneralSecurityException("Invalid input size");
        }
        boolean found = false;
        byte padNum = 0;
        for (int i = data.length - 1; i >= data.length - blockSize; i--) {
            padNum++;
            if (data[i] != 0) {
                if (data[i] == (byte) 0x80) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            byte[] output = new byte[data.length - padNum];
            System.arraycopy(data, 0, output, 0, output.length);
            return output;
        }
        sLogUtils.endLog("removeIso7816Padding");
        return data;
    }

    final byte[] validateMacAndDecryptServiceResponse(final byte[] responseData,
                                                      final byte[] unencryptedMacKey,
                                                      final byte[] unencryptedTransportKey)
            throws GeneralSecurityException {
        // Parses 3 counter bytes, ciphertext and an 8-byte MAC, checks the AES-CBC MAC over the
        // ciphertext, then AES-CTR decrypts with an IV built from the counter with isMpaToCms
        // false.
        sLogUtils.beginLog("validateMacAndDecryptServiceResponse");
        sLogUtils.debugLog("responseData= " + Utils.fromByteArrayToHexString(responseData));
        // The message needs at least 12 bytes; e.g. 31 bytes leave 31 - 3 - 8 = 20 bytes of
        // ciphertext.
        int dataLength = responseData.length - 3 - DEFAULT_BLOCK_SIZE / 2;
        if (dataLength <= 0) {
            throw new GeneralSecurityException("Invalid responseData message");
        }
        int counter = 0;
        byte[] counterBytes = new byte[3];
        byte[] responseTextBytes = new byte[dataLength];
        byte[] receivedMac = new byte[DEFAULT_BLOCK_SIZE / 2];
        System.arraycopy(responseData, 0, counterBytes, 0, 3);
        System.arraycopy(responseData, 3, responseTextBytes, 0, dataLength);
        System.arraycopy(responseData, dataLength + 3, receivedMac, 0, DEFAULT_BLOCK_SIZE / 2);
        // The counter is read big-endian from bytes 1 and 2, and byte 0 is not used; e.g. 00 01 2C
        // gives 300.
        counter += (counterBytes[1] & 0xFF) << 8;
        counter += (counterBytes[2] & 0xFF);
        sLogUtils.debugLog("counter= " + counter);
        byte[] calculatedMac = aesCbcMac(responseTextBytes, unencryptedMacKey);
        sLogUtils.debugLog("calculatedMac= " + Utils.fromByteArrayToHexString(calculatedMac));
        if (!Arrays.equals(receivedMac, calculatedMac)) {
            throw new GeneralSecurityException("Calculated MAC does not match the received one");
        }
        byte[] decryptedResponseData = decryptServiceResponse(responseTextBytes, unencryptedTransportKey, counter);
        sLogUtils.debugLog("serviceResponse= " + Utils.fromByteArrayToHexString(decryptedResponseData));
        clearByteArray(counterBytes);
        clearByteArray(responseTextBytes);
        clearByteArray(receivedMac);
        clearByteArray(calculatedMac);
        sLogUtils.endLog("validateMacAndDecryptServiceResponse");
        return decryptedResponseData;
    }

    /**
     * Pads with ISO 7816 padding, then runs CBC by hand: each 16-byte block is XORed with the
     * previous result and encrypted alone, since doFinal resets the cipher to its zero IV. The MAC
     * is the first 8 bytes of the last result; e.g. 20 bytes pad to 32 and take two rounds.
     */
    final byte[] aesCbcMac(final byte[] data, final byte[] unencryptedKey) throws GeneralSecurityException {
        byte[] inputWithPadding = addIso7816Padding(data);
        SecretKeySpec key = new SecretKeySpec(unencryptedKey, "AES");
        byte[] result = new byte[DEFAULT_BLOCK_SIZE];
        byte[] xorResult = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[DEFAULT_BLOCK_SIZE]);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            for (int i = 0; i < inputWithPadding.length / DEFAULT_BLOCK_SIZE; i++) {
                // In the first round result is all zeros, which matches a zero IV.
                xorResult = doXor(inputWithPadding, i * DEFAULT_BLOCK_SIZE, result, 0, DEFAULT_BLOCK_SIZE);
                clearByteArray(result);
                result = cipher.doFinal(xorResult);
                clearByteArray(xorResult);
            }
            byte[] macResult = new byte[DEFAULT_BLOCK_SIZE / 2];
            System.arraycopy(result, 0, macResult, 0, macResult.length);
            return macResult;
        } catch (InvalidKeyException | NoSuchAlgorithmException
                | NoSuchPaddingException | InvalidAlgorithmParameterException
                | IllegalBlockSizeException | BadPaddingException ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            // Only a copy of result was returned, so zeroing it here leaves the MAC intact.
            clearByteArray(result);
            clearByteArray(inputWithPadding);
            clearByteArray(xorResult);
        }
    }

    /**
     * Method for XOR operations
     */
    byte[] doXor(final byte[] array1, final byte[] array2, int expectedLength) {
        // Reads expectedLength bytes from each array, from the given offsets on; the arrays must
        // hold that many bytes from there.
        return doXor(array1, 0, array2, 0, expectedLength);
    }

    /**
     * Method for XOR operations
     */
    byte[] doXor(final byte[] array1, int array1Pos, final byte[] array2, int array2Pos, int expectedLength) {
        byte[] xorResult = new byte[expectedLength];
        for (int j = 0; j < expectedLength; j++) {
            xorResult[j] = (byte) (array1[j + array1Pos] ^ array2[j + array2Pos]);
        }
        return xorResult;
    }

    /**
     * Method for clearing byte array
     */
    void clearByteArray(final byte[] array) {
        // Zeroes in place, so every holder of the same array sees zeros; null is ignored.
        if (array == null) {
            return;
        }
        int length = array.length;
        for (int i = 0; i < length; i++) {
            array[i] = 0;
        }
    }

    /**
     * Method for mobile session key derivation using aes and sha
     */
    byte[] deriveMobileSessionKey(final byte[] unencryptedKey, final byte[] seed)
            throws GeneralSecurityException {
        // The session key is the first 16 bytes of HMAC-SHA256 over the seed, keyed with
        // unencryptedKey; the full 32-byte HMAC output is zeroed afterwards.
        byte[] intermediateResult = macSha256(seed, unencryptedKey);
        byte[] derivedMobileSessionKey = new byte[DEFAULT_BLOCK_SIZE];
        System.arraycopy(intermediateResult, 0, derivedMobileSessionKey, 0, DEFAULT_BLOCK_SIZE);
        clearByteArray(intermediateResult);
        return derivedMobileSessionKey;
    }

    /**
     * HmacSHA256 operation
     */
    final byte[] macSha256(final byte[] data, final byte[] unencryptedKey)
            throws GeneralSecurityException {
        SecretKeySpec key = new SecretKeySpec(unencryptedKey, "AES");//shall be decrypted already
        Mac messageAuthenticationCode = null;
        try {
            messageAuthenticationCode = Mac.getInstance("HmacSHA256");
            messageAuthenticationCode.init(key);
            return messageAuthenticationCode.doFinal(data);
        } catch (InvalidKeyException | NoSuchAlgorithmException ex) {
            throw new GeneralSecurityException(ex.toString());
        }
    }

    /**
     * PAD operations
     */
    static byte[] addIso7816Padding(final byte[] data) {
        return addIso7816Padding(data, 16);
    }

    static byte[] addIso7816Padding(final byte[] data, final int blockSize) {
        sLogUtils.beginLog("addIso7816Padding");
        sLogUtils.debugLog("input= " + Utils.fromByteArrayToHexString(data));
        sLogUtils.debugLog("blockSize= " + blockSize);
        // Always adds between 1 and blockSize bytes, 0x80 then zeros: with 16, 13 bytes grow to
        // 16, 16 bytes grow to 32, and an empty array becomes 0x80 followed by 15 zeros.
        byte[] dataWithPadding = new byte[data.length + blockSize - data.length % blockSize];
        System.arraycopy(data, 0, dataWithPadding, 0, data.length);
        dataWithPadding[data.length] = (byte) 0x80;
        sLogUtils.debugLog("dataWithPadding= " + Utils.fromByteArrayToHexString(dataWithPadding));
        sLogUtils.endLog("addIso7816Padding");
        return dataWithPadding;
    }

    /**
     * Method for generation of IV from mpa to cms or cms to mpa counters
     */
    byte[] buildIvFromCounters(final int counters, final boolean isMpaToCms) throws GeneralSecurityException {
        sLogUtils.beginLog("buildIvFromCounters");
        sLogUtils.debugLog("counters= " + counters);
        sLogUtils.debugLog("isMpaToCms= " + isMpaToCms);
        byte[] iv = new byte[DEFAULT_BLOCK_SIZE];
        // Byte 0 carries the direction: 0x00 when isMpaToCms is true, 0x01 otherwise.
        iv[0] = isMpaToCms ? (byte) 0x00 : (byte) 0x01;
        // The counter goes big-endian into bytes 2 and 3, e.g. 0x1234 gives iv[2] = 0x12 and iv[3]
        // = 0x34; above 0xFFFF it is rejected. AES/CTR increments the whole 16-byte value per
        // block, starting in the zero low bytes.
        if (counters <= 0xff) {
            iv[3] = (byte) counters;
        } else if (counters <= 0xffff) {
            iv[2] = (byte) ((counters & 0xff00) >> 8);
            iv[3] = (byte) (counters & 0x00ff);
        } else {
            throw new GeneralSecurityException("Invalid M2C");
        }
        sLogUtils.debugLog("iv= " + iv);
        sLogUtils.endLog("buildIvFromCounters");
        return iv;
    }

    @Override
    public final TransactionCrypto.TransactionCryptograms buildGenerateAcCryptograms(
            byte[] cryptoDataToBeSigned,
            LocalDekEncryptedData encryptedUmdSessionKey,
            LocalDekEncryptedData encryptedMdSessionKey)
            throws GeneralSecurityException {
        // Computes both cryptograms as retail MACs over the same input, each with its own session
        // key unwrapped from the local DEK; both unwraps run concurrently. The returned object
        // hands out the same arrays on every call.
        sLogUtils.beginLog("buildGenerateAcCryptograms");
        sLogUtils.debugLog("cryptogramInput= " + Utils.fromByteArrayToHexString(cryptoDataToBeSigned));
        sLogUtils.debugLog("encryptedUmdSessionKey= " + Utils.fromByteArrayToHexString(encryptedUmdSessionKey.getEncryptedData()));
        sLogUtils.debugLog("encryptedMdSessionKey= " + Utils.fromByteArrayToHexString(encryptedMdSessionKey.getEncryptedData()));
        sLogUtils.debugLog("PERF buildGenerateAcCryptograms\tb\t%s", System.currentTimeMillis());
        try {
            Future<byte[]> unencryptedUmdSessionKeyFuture = unencryptUsingLocalDekKey(encryptedUmdSessionKey);
            Future<byte[]> unencryptedMdSessionKeyFuture = unencryptUsingLocalDekKey(encryptedMdSessionKey);
            final byte[] umdCryptogram = mac(cryptoDataToBeSigned, unencryptedUmdSessionKeyFuture.get());
            final byte[] mdCryptogram = mac(cryptoDataToBeSigned, unencryptedMdSessionKeyFuture.get());
            final TransactionCrypto.TransactionCryptograms cryptograms = new TransactionCrypto.TransactionCryptograms() {
                @Override
                public byte[] getUmdCryptogram() {
                    return umdCryptogram;
                }

                @Override
                public byte[] getMdCryptogram() {
                    return mdCryptogram;
                }
            };
            sLogUtils.debugLog("PERF buildGenerateAcCryptograms\te\t%s", System.currentTimeMillis());
            sLogUtils.debugLog("umdCryptogram= " + Utils.fromByteArrayToHexString(umdCryptogram));
            sLogUtils.debugLog("mdCryptogram= " + Utils.fromByteArrayToHexString(mdCryptogram));
            return cryptograms;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("buildGenerateAcCryptograms");
        }
    }

    @Override
    public final TransactionCrypto.TransactionCryptograms buildComputeCcCryptograms(
            byte[] cryptoDataToBeSigned,
            LocalDekEncryptedData encryptedContactlessUmdSessionKey,
            LocalDekEncryptedData encryptedContactlessMdSessionKey)
            throws GeneralSecurityException {
        // Same structure, but each cryptogram is 3DES-CBC encryption with a zero IV and no
        // padding, so the input must be a multiple of 8 bytes and each cryptogram is as long as
        // the input.
        sLogUtils.beginLog("buildComputeCcCryptograms");
        sLogUtils.debugLog("cryptogramInput= " + Utils.fromByteArrayToHexString(cryptoDataToBeSigned));
        sLogUtils.debugLog("encryptedContactlessUmdSessionKey= " + Utils.fromByteArrayToHexString(encryptedContactlessUmdSessionKey.getEncryptedData()));
        sLogUtils.debugLog("encryptedContactlessMdSessionKey= " + Utils.fromByteArrayToHexString(encryptedContactlessMdSessionKey.getEncryptedData()));
        try {
            sLogUtils.debugLog("PERF buildComputeCcCryptograms\tb\t%s", System.currentTimeMillis());
            Future<byte[]> unencryptedUmdSessionKeyFuture = unencryptUsingLocalDekKey(encryptedContactlessUmdSessionKey);
            Future<byte[]> unencryptedMdSessionKeyFuture = unencryptUsingLocalDekKey(encryptedContactlessMdSessionKey);
            final byte[] umdCryptogram = des3(cryptoDataToBeSigned, unencryptedUmdSessionKeyFuture.get(), Mode.ENCRYPT);
            final byte[] mdCryptogram = des3(cryptoDataToBeSigned, unencryptedMdSessionKeyFuture.get(), Mode.ENCRYPT);
            final TransactionCrypto.TransactionCryptograms cryptograms = new TransactionCrypto.TransactionCryptograms() {
                @Override
                public byte[] getUmdCryptogram() {
                    return umdCryptogram;
                }

                @Override
                public byte[] getMdCryptogram() {
                    return mdCryptogram;
                }
            };
            sLogUtils.debugLog("PERF buildComputeCcCryptograms\te\t%s", System.currentTimeMillis());
            sLogUtils.debugLog("umdCryptogram= " + Utils.fromByteArrayToHexString(umdCryptogram));
            sLogUtils.debugLog("mdCryptogram= " + Utils.fromByteArrayToHexString(mdCryptogram));
            return cryptograms;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("buildComputeCcCryptograms");
        }
    }


    /**
     * A 16-byte plain IDN yields its last 8 bytes; any other length yields bytes 0-7, with
     * copyOfRange adding zero bytes when it is shorter than 8. The result is therefore always 8
     * bytes.
     */
    private byte[] prepareIdn(LocalDekEncryptedData idnCreds) throws GeneralSecurityException {
        try {
            byte[] idn = unencryptUsingLocalDekKey(idnCreds).get();
            if (idn.length == 16) {
                return Arrays.copyOfRange(idn, 8, 16);
            } else {
                return Arrays.copyOfRange(idn, 0, 8);
            }
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        }
    }

    @Override
    public byte[] buildSignedDynamicApplicationData(byte[] ddaHeader,
                                                    byte[] ddaTrailer,
                                                    byte[] dadHeader,
                                                    byte[] applicationData,
                                                    LocalDekEncryptedData encryptedIdn)
            throws GeneralSecurityException {
        // Signs with the shared rsaCipher, so initIccKey must have run. With k =
        // rsaCipherKeyLength, SHA-1 covers dadHeader, the IDN length byte, the IDN and
        // applicationData; the first k - 22 bytes of that data, the 20-byte hash and the header
        // and trailer form the raw RSA input.
        sLogUtils.beginLog("buildSignedDynamicApplicationData");
        sLogUtils.debugLog("ddaHeader= " + Utils.fromByteArrayToHexString(ddaHeader));
        sLogUtils.debugLog("ddaTrailer= " + Utils.fromByteArrayToHexString(ddaTrailer));
        sLogUtils.debugLog("dadHeader= " + Utils.fromByteArrayToHexString(dadHeader));
        sLogUtils.debugLog("applicationData= " + Utils.fromByteArrayToHexString(applicationData));
        sLogUtils.debugLog("encryptedIdn= " + Utils.fromByteArrayToHexString(encryptedIdn.getEncryptedData()));
        sLogUtils.debugLog("PERF buildSignedDynamicApplicationData\tb\t%s", System.currentTimeMillis());
        byte[] unencryptedIdn = prepareIdn(encryptedIdn);
        List<byte[]> dataParts = new LinkedList<>();
        dataParts.add(dadHeader);
        dataParts.add(new byte[]{(byte) unencryptedIdn.length});
        dataParts.add(unencryptedIdn);
        dataParts.add(applicationData);
        final byte[] baseData = concatenateArrays(dataParts);
        clearByteArray(unencryptedIdn);
        // clearArraysList zeroes each listed array in place, here including the caller's dadHeader
        // and applicationData, and in the finally block ddaHeader and ddaTrailer.
        clearArraysList(dataParts);
        byte[] sha1 = sha1(baseData);
        dataParts = new LinkedList<>();
        // E.g. a 128-byte modulus leaves 128 - 20 - 2 = 106 bytes for the data part, and baseData
        // must be at least that long. The input matches the modulus length when ddaHeader and
        // ddaTrailer are one byte each.
        byte[] baseDataPart = new byte[rsaCipherKeyLength - sha1.length - 2];
        System.arraycopy(baseData, 0, baseDataPart, 0, baseDataPart.length);
        dataParts.add(ddaHeader);
        dataParts.add(baseDataPart);
        dataParts.add(sha1);
        dataParts.add(ddaTrailer);
        byte[] inputForCda = concatenateArrays(dataParts);
        sLogUtils.debugLog("inputForCda= " + Utils.fromByteArrayToHexString(inputForCda));
        try {
            byte[] dataResult = rsaCipher.doFinal(inputForCda);
            sLogUtils.debugLog("signedDynamicApplicationData= " + Utils.fromByteArrayToHexString(dataResult));
            sLogUtils.debugLog("PERF buildSignedDynamicApplicationData\te\t%s", System.currentTimeMillis());
            return dataResult;
        } finally {
            clearByteArray(baseData);
            clearByteArray(sha1);
            clearByteArray(inputForCda);
            clearArraysList(dataParts);
            sLogUtils.endLog("buildSignedDynamicApplicationData");
        }
    }

    //endregion

    /**
     * Returns array with random bytes
     */
    public final byte[] getRandomByteArray(final int bytesNumber) {
        // Public entry to getRandom, used here for the RGK.
        return getRandom(bytesNumber);
    }

    /**
     * Returns array with random bytes
     */
    protected final byte[] getRandom(final int bytesNumber) {
        // On API 26 and later the strong SecureRandom is tried first, with the default one as
        // fallback; one byte is drawn and discarded before result is filled.
        byte[] result = new byte[bytesNumber];
        SecureRandom secureRandom = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                secureRandom = SecureRandom.getInstanceStrong();
            } catch (NoSuchAlgorithmException e) {
                secureRandom = new SecureRandom();
            }
        } else {
            secureRandom = new SecureRandom();
        }
        secureRandom.nextBytes(new byte[1]);
        secureRandom.nextBytes(result);
        return result;
    }

    /**
     * AES-CBC with a zero IV; encryption adds ISO 7816 padding and decryption strips it.
     */
    final byte[] aesCbcWithPadding(final byte[] data, final byte[] unencryptedKey, final Mode mode)
            throws GeneralSecurityException {
        if (mode == Mode.ENCRYPT) {
            byte[] inputWithPadding = addIso7816Padding(data);
            return aesCbc(inputWithPadding, unencryptedKey, Mode.ENCRYPT);
        } else {
            byte[] unencryptedInputWithPadding = aesCbc(data, unencryptedKey, Mode.DECRYPT);
            return removeIso7816Padding(unencryptedInputWithPadding);
        }
    }

    /**
     * aes operation with cbc mode and no padding
     */
    final byte[] aesCbc(final byte[] data, final byte[] unencryptedKey, final Mode mode)
            throws GeneralSecurityException {
        return aes(data, unencryptedKey, mode, false);
    }

    /**
     * sha256 operation
     */
    @Override
    public final byte[] sha256(final byte[] data) {
        sLogUtils.beginLog("sha256");
        sLogUtils.debugLog("PERF sha256\tb\t%s", System.currentTimeMillis());
        // Null input returns null; a missing SHA-256 provider becomes an unchecked
        // RuntimeException.
        if (data == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] digestBytes = digest.digest(data);
            sLogUtils.debugLog("PERF sha256\te\t%s", System.currentTimeMillis());
            sLogUtils.debugLog("sha256= " + Utils.fromByteArrayToHexString(digestBytes));
            return digestBytes;
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex.toString());
        } finally {
            sLogUtils.endLog("sha256");
        }
    }

    final byte[] encryptServiceRequest(final byte[] serviceRequestData,
                                       final byte[] derivedMobileSessionKey,
                                       final int counters) throws GeneralSecurityException {
        // AES-CTR under the derived session key with an IV from the counter and isMpaToCms true;
        // the output is as long as the input.
        return aesCtrNoPadding(serviceRequestData, buildIvFromCounters(counters, true), derivedMobileSessionKey, Mode.ENCRYPT);
    }

    final byte[] encryptRandomGeneratedKey(final byte[] unencryptedRgk,
                                           final byte[] cmsdPublicKey)
            throws GeneralSecurityException {
        try {
            // Fails with GeneralSecurityException on a malformed key encoding or on data too long
            // for OAEP at the key's size.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(cmsdPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            Key publicKey = keyFactory.generatePublic(publicKeySpec);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(unencryptedRgk);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException |
                InvalidKeyException | BadPaddingException | IllegalBlockSizeException ex) {
            throw new GeneralSecurityException(ex.getMessage());
        }
    }

    final byte[] des3(final byte[] data, final byte[] unencryptedKey, final Mode mode)
            throws GeneralSecurityException {
        // A 16-byte key is expanded to K1 K2 K1 by repeating its first 8 bytes at the end, a
        // 24-byte key is used as given, and other lengths are rejected. CBC with a zero 8-byte IV
        // and no padding needs data in multiples of 8 bytes.
        if (unencryptedKey.length != 24 && unencryptedKey.length != 16) {
            throw new GeneralSecurityException("Invalid 3DES key length: " + unencryptedKey.length);
        }
        byte[] unencrypted24BytesKey = new byte[24];
        System.arraycopy(unencryptedKey, 0, unencrypted24BytesKey, 0, unencryptedKey.length);
        if (unencryptedKey.length == 16) {
            System.arraycopy(unencryptedKey, 0, unencrypted24BytesKey, 16, 8);
        }
        SecretKeySpec key = new SecretKeySpec(unencrypted24BytesKey, "DESede");
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/noPadding");
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[DEFAULT_BLOCK_SIZE / 2]);
            if (mode == Mode.ENCRYPT) {
                cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            }
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException | InvalidAlgorithmParameterException | InvalidKeyException ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            // The expanded key copy is zeroed even when the cipher fails.
            clearByteArray(unencrypted24BytesKey);
        }
    }

    byte[] aesCtrNoPadding(final byte[] data, final byte[] iv, final byte[] key, final Mode mode)
            throws GeneralSecurityException {
        // CTR needs no padding, so any data length is accepted and the output keeps that length.
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            if (mode == Mode.ENCRYPT) {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            }
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | InvalidAlgorithmParameterException
                | IllegalBlockSizeException | BadPaddingException ex) {
            throw new GeneralSecurityException(ex.getMessage());
        }
    }

    final byte[] decryptServiceResponse(final byte[] encryptedResponseData,
                                        final byte[] unencryptedTransportKey,
                                        final int counters) throws GeneralSecurityException {
        // Response direction: the IV is built with isMpaToCms false.
        return aesCtrNoPadding(encryptedResponseData, buildIvFromCounters(counters, false), unencryptedTransportKey, Mode.DECRYPT);
    }

    /**
     * PAD operations
     */
    byte[] removeIso7816Padding(final byte[] data) throws GeneralSecurityException {
        return removeIso7816Padding(data, DEFAULT_BLOCK_SIZE);
    }

    protected final byte[] aesEcb(final byte[] data, final byte[] unencryptedKey,
                                  final Mode mode)
            throws GeneralSecurityException {
        // AES-ECB without padding: data must be a multiple of 16 bytes and the key 16, 24 or 32
        // bytes, else the provider error is rethrown as GeneralSecurityException.
        return aes(data, unencryptedKey, mode, true);
    }

    /**
     * aes operation
     */
    byte[] aes(final byte[] data, final byte[] unencryptedKey, final Mode mode,
               final boolean isEcbMode
    )
            throws GeneralSecurityException {
        // ECB ignores the IV; CBC uses an all-zero 16-byte IV in both directions.
        sLogUtils.beginLog("aes");
        sLogUtils.debugLog("Mode= " + mode.toString());
        SecretKeySpec key = new SecretKeySpec(unencryptedKey, "AES");
        try {
            byte[] result;
            byte[] ivBytes = new byte[DEFAULT_BLOCK_SIZE];
            String cipherAlgorithm = "AES/" + (isEcbMode ? "ECB" : "CBC") + "/NoPadding";
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            if (mode == Mode.ENCRYPT) {
                if (isEcbMode) {
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
                }
            } else {
                if (isEcbMode) {
                    cipher.init(Cipher.DECRYPT_MODE, key);
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
                }
            }
            result = cipher.doFinal(data);
            return result;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException | InvalidAlgorithmParameterException ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("aes");
        }
    }

    /**
     * Retail MAC over the data with a double length DES key
     */
    final byte[] mac(final byte[] data, final byte[] unencryptedKey)
            throws GeneralSecurityException {
        //pad data with an 0x80 byte and zeros up to a multiple of 8
        byte[] inputWithPadding = new byte[(int) Math.ceil((data.length + 1.0) / 8) * 8];
        // E.g. 5 bytes of data pad to 8 and 8 bytes pad to 16, because the 0x80 marker always
        // takes a byte.
        System.arraycopy(data, 0, inputWithPadding, 0, data.length);
        inputWithPadding[data.length] = (byte) 0x80;
        // For a 16-byte key the halves are bytes 0-7 (key A) and 8-15 (key B).
        byte[] unencryptedLeftHalfKey = Arrays.copyOfRange(
                unencryptedKey,
                0,
                unencryptedKey.length / 2
        );
        byte[] unencryptedRightHalfKey = Arrays.copyOfRange(
                unencryptedKey,
                unencryptedKey.length / 2,
                unencryptedKey.length
        );
        //get last block encrypted with DES (key A) and CBC
        byte[] lastBlock = new byte[8];
        System.arraycopy(
                desCbc(inputWithPadding, unencryptedLeftHalfKey, Mode.ENCRYPT),
                inputWithPadding.length - 8,
                lastBlock,
                0,
                8
        );
        // Decrypting the last CBC block with key B and encrypting again with key A gives that
        // block a final two-key triple-DES step.
        byte[] desIntermediateResult = des(lastBlock, unencryptedRightHalfKey, Mode.DECRYPT);
        //encrypt intermediate result with DES and key A
        byte[] result = des(desIntermediateResult, unencryptedLeftHalfKey, Mode.ENCRYPT);

        clearByteArray(desIntermediateResult);
        clearByteArray(inputWithPadding);
        clearByteArray(unencryptedLeftHalfKey);
        clearByteArray(unencryptedRightHalfKey);
        clearByteArray(lastBlock);
        return result;
    }

    final byte[] desCbc(byte[] data, byte[] unencryptedKey, Mode mode)
            throws GeneralSecurityException {
        // DESKeySpec takes the first 8 bytes of the key; CBC uses a zero 8-byte IV and no padding,
        // so data must be a multiple of 8 bytes.
        SecretKey secretKey;
        try {
            DESKeySpec keySpec = new DESKeySpec(unencryptedKey);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            secretKey = secretKeyFactory.generateSecret(keySpec);

            Cipher cipher = Cipher.getInstance("DES/CBC/noPadding");
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[DEFAULT_BLOCK_SIZE / 2]);
            if (mode == Mode.ENCRYPT) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            }
            return cipher.doFinal(data);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException
                | IllegalBlockSizeException | BadPaddingException
                | InvalidAlgorithmParameterException | NoSuchPaddingException ex) {
            throw new GeneralSecurityException(ex.toString());
        }
    }

    /**
     * des operation
     */
    final byte[] des(final byte[] data, final byte[] unencryptedKey, final Mode mode)
            throws GeneralSecurityException {

        // Single DES in ECB without padding; mac passes one 8-byte block and an 8-byte half key.
        SecretKeySpec key = new SecretKeySpec(unencryptedKey, "DES");
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/noPadding");
            if (mode == Mode.ENCRYPT) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException | InvalidKeyException ex) {
            throw new GeneralSecurityException(ex.toString());
        }
    }

    /**
     * Initializes RSA cipher for signing
     */
    void initRsaPrivate(final RSAPrivateKey privateKey, int rsaCipherKeyLength) throws GeneralSecurityException {
        // Without padding, private-key encryption is a raw modular exponentiation, used as a
        // signature. The cipher and length go into the static fields that every engine instance
        // reads.
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/NOPADDING");
            FooMcbpCryptoEngine.rsaCipher = cipher;
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            FooMcbpCryptoEngine.rsaCipherKeyLength = rsaCipherKeyLength;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException ex) {
            throw new GeneralSecurityException(ex.toString());
        }
    }

    /**
     * Encrypts pin block using aes ecb algorithm and given credentials
     */
    final byte[] encryptPinBlock(final byte[] dataToEncrypt,
                                 final String paymentInstanceId,
                                 final byte[] derivedKey)
            throws GeneralSecurityException {
        // Follows the ISO 9564 format 4 layout: the PIN field is AES-ECB encrypted, XORed with the
        // PAN field and encrypted again. The PAN field comes from a 16-digit substitute derived
        // from paymentInstanceId, and derivedKey must be a valid AES key length.
        byte[] panSubstituteValue = generatePanSubstituteValue(paymentInstanceId);
        byte[] clearTextPinField = generatePlainTextPinField(dataToEncrypt);
        byte[] clearTextPanField = generatePlainTextPanField(panSubstituteValue);
        byte[] xor = doXor(
                aesEcb(clearTextPinField, derivedKey, Mode.ENCRYPT),
                clearTextPanField,
                DEFAULT_BLOCK_SIZE
        );
        return aesEcb(xor, derivedKey, Mode.ENCRYPT);

    }

    /**
     * Generates the Pan substitute value from Payment Instance Identifier
     */
    byte[] generatePanSubstituteValue(final String paymentAppInstanceId) {
        // SHA-1 of the instance id (default charset) is read as an unsigned number in decimal; the
        // last 16 digits are kept, or the number is left-padded with zeros to 16. The result is 16
        // ASCII digit bytes.
        sLogUtils.beginLog("generatePanSubstituteValue");
        sLogUtils.debugLog("paymentAppInstanceId= " + paymentAppInstanceId);
        byte[] sha1 = sha1(paymentAppInstanceId.getBytes(Charset.defaultCharset()));
        String sha1String = new String(Hex.encodeHex(sha1));
        BigInteger bi = new BigInteger(sha1String, 16);
        sha1String = bi.toString();
        clearByteArray(sha1);
        StringBuilder sb = new StringBuilder();
        if (sha1String.length() < 16) {
            for (int i = sha1String.length(); i < 16; i++) {
                sb.append("0");
            }
            sb.append(sha1String);
        } else {
            sb.append(sha1String.substring(sha1String.length() - 16, sha1String.length()));
        }
        byte[] panSubstituteValue = sb.toString().getBytes(Charset.defaultCharset());
        sLogUtils.debugLog("generated PanSubstituteValue= " + Utils.fromByteArrayToHexString(panSubstituteValue));
        sLogUtils.endLog("generatePanSubstituteValue");
        return panSubstituteValue;
    }

    /**
     * Generates plain text pan field
     */
    byte[] generatePlainTextPanField(byte[] panData) throws GeneralSecurityException {
        // Accepts 1 to 19 digits and uses only each byte's low nibble, so ASCII digits work. Byte
        // 0 holds the length minus 12 in its high nibble (0 for shorter input, left-padded with
        // zero bytes to 12) and the first digit in its low nibble; the rest follow two per byte,
        // zero-filled to 16 bytes. E.g. 16 digits give high nibble 4 and end in the high nibble of
        // byte 8.
        sLogUtils.beginLog("generatePlainTextPanField");
        sLogUtils.debugLog("panData= " + Utils.fromByteArrayToHexString(panData));
        if (panData == null || panData.length == 0) {
            throw new GeneralSecurityException("Input data is null");
        }
        if (panData.length > 19) {
            throw new GeneralSecurityException("Invalid length of input data");
        }
        boolean isEven;
        int length = panData.length;
        byte[] plainTextPanBlock = new byte[DEFAULT_BLOCK_SIZE];
        byte length2 = 0;
        if (length < 12) {
            byte[] buffer = new byte[12];
            System.arraycopy(panData, 0, buffer, 12 - length, length);
            panData = buffer;
            length = buffer.length;
        } else {
            length2 = (byte) (panData.length - 12);
        }
        isEven = length % 2 == 0;
        plainTextPanBlock[0] = 0x00;
        plainTextPanBlock[0] = (byte) (length2 << 4);
        plainTextPanBlock[0] |= (byte) (panData[0] & 0x0F);
        int loopEnd = isEven ? length - 1 : length;
        int j = 1;
        for (int i = 1; i < loopEnd; i += 2) {
            plainTextPanBlock[j] = 0x00;
            plainTextPanBlock[j] = panData[i];
            plainTextPanBlock[j] = (byte) ((plainTextPanBlock[j] << 4) & 0xF0);
            plainTextPanBlock[j] |= (byte) (panData[i + 1] & 0x0F);
            j++;
        }
        if (isEven) {
            plainTextPanBlock[j] = panData[length - 1];
            plainTextPanBlock[j] = (byte) (plainTextPanBlock[j] << 4);
        }
        sLogUtils.debugLog("plainTextPanBlock= " + Utils.fromByteArrayToHexString(plainTextPanBlock));
        sLogUtils.endLog("generatePlainTextPanField");
        return plainTextPanBlock;
    }

    /**
     * Sha1 operation
     */
    @Override
    public final byte[] sha1(final byte[] data) {
        sLogUtils.beginLog("sha1");
        sLogUtils.debugLog("PERF sha1\tb\t%s", System.currentTimeMillis());
        // Null input returns null; a missing SHA-1 provider becomes an unchecked RuntimeException.
        if (data == null) {
            return null;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(data);
            byte[] result = sha1.digest();
            sLogUtils.debugLog("PERF sha1\te\t%s", System.currentTimeMillis());
            return result;
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    byte[] generatePlainTextPinField(final byte[] pinData) throws GeneralSecurityException {
        // Byte 0 is 0x4 then the PIN length, digits follow two per byte from their low nibbles, an
        // odd count ends in 0xA, bytes up to 7 become 0xAA and bytes 8 to 15 are random. E.g. PIN
        // 1 2 3 4 5 gives 45 12 34 5A AA AA AA AA then 8 random bytes.
        sLogUtils.beginLog("generatePlainTextPinField");
        if (pinData == null || pinData.length == 0) {
            throw new GeneralSecurityException("Pin is null");
        }
        if (pinData.length < 4 || pinData.length > 12) {
            throw new GeneralSecurityException("Invalid pin length");
        }
        boolean isOdd;
        byte[] pinField = new byte[DEFAULT_BLOCK_SIZE];
        pinField[0] = (byte) ((0x04 << 4) | pinData.length);
        isOdd = (pinData.length % 2 != 0);
        for (int i = 0, j = 1; i < pinData.length; i += 2) {
            pinField[j] = 0x00;
            pinField[j] = pinData[i];
            pinField[j] = (byte) ((pinField[j] << 4) & 0xF0);
            if (!isOdd || (pinData.length - i) > 1) {
                pinField[j] |= (byte) (pinData[i + 1] & 0x0F);
            } else {
                pinField[j] |= (byte) (0x0F & 0x0A);
            }
            j++;
        }
        int expectedLengthWithoutFillers = 12;
        int totalLengthWithoutFillers = pinData.length + (isOdd ? 1 : 0);
        int fillersNeeded = expectedLengthWithoutFillers - totalLengthWithoutFillers;
        // For short PINs this loop also writes past byte 7; those bytes are overwritten by the
        // random fill below.
        for (int i = 0; i < fillersNeeded; i++) {
            pinField[1 + totalLengthWithoutFillers / 2 + i] = (byte) 0xAA;
        }
        // Byte 7 is set for every length, including 12 digits, where the filler loop writes
        // nothing.
        pinField[7] = (byte) 0xAA;
        SecureRandom random = new SecureRandom();
        for (int i = 8; i < DEFAULT_BLOCK_SIZE; i++) {
            int randomNum1 = random.nextInt() % 15;
            int randomNum2 = random.nextInt() % 15;
            pinField[i] = 0x00;
            randomNum1 = (byte) (randomNum1 << 4);
            pinField[i] |= randomNum1;
            pinField[i] |= (byte) randomNum2;
        }
        sLogUtils.endLog("generatePlainTextPinField");
        return pinField;
    }

    /**
     * Joins the arrays in list order into one new array; a null element throws.
     */
    private byte[] concatenateArrays(final List<byte[]> arrays) {
        int currPos = 0;
        int fullLength = 0;
        for (byte[] it : arrays) {
            fullLength += it.length;
        }
        byte[] result = new byte[fullLength];
        for (byte[] it : arrays) {
            System.arraycopy(it, 0, result, currPos, it.length);
            currPos += it.length;
        }
        return result;
    }

    /**
     * Zeroes each listed array in place, including arrays the caller still holds.
     */
    public void clearArraysList(final List<byte[]> arrays) {
        for (byte[] it : arrays) {
            clearByteArray(it);
        }
    }

    // A utility function: true if the byte array is null or has no elements.
    static boolean isNullOrEmpty(byte[] input) {
        return (input == null || input.length == 0);
    }

    /**
     * Direction flag for the software cipher helpers; each of them decrypts for any value other
     * than ENCRYPT.
     */
    enum Mode {ENCRYPT, DECRYPT}
}
