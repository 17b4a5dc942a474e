/*
 * Stands in for the platform crypto services in tests, with one object serving every crypto role
 * through plain JCA AES, HMAC-SHA256 and digests. Data it protects locally is sealed under one
 * per-instance random key, so anything sealed by one method can be opened by any other method of
 * the same instance but never by another instance. Wrapped keys arrive sealed, are opened, are
 * used to decrypt or encrypt the payload, and the result is sealed again.
 * buildGenerateAcCryptograms records its input in a shared volatile field that test code can read
 * afterwards.
 */
package com.sylatix.mpsdk;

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

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Software crypto engine for the tests, in place of the wallet's AndroidKeyStore engine: every
 * local key (storage, local, wallet, remote KEK) is one random AES key of this object, messages to
 * and from the test CMS-D are AES under the transport key (3-byte counter first for responses),
 * cryptograms are the first 8 bytes of an HMAC under the session key. The static helpers are what
 * the test server uses on its side.
 */
class SoftwareCrypto implements McbpCryptoServices, DatabaseCrypto, DatabaseUpgradeCrypto, RemoteManagementCrypto,
        TransactionCrypto, WalletDataCrypto {

    /**
     * A 16-byte key selects AES-128 in aes; it is never replaced, so wipeCryptoParameters leaves
     * earlier sealed data readable.
     */
    private final byte[] mKey = random(16);
    /** The data the last cryptograms were computed over. */
    volatile byte[] mLastCryptogramInput;

    /**
     * Each call makes a new SecureRandom; length 0 gives an empty array.
     */
    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * ECB with PKCS5 padding always pads, so a 16-byte input encrypts to 32 bytes and a 20-byte
     * input to 32 bytes. The key must be 16, 24 or 32 bytes or init throws. Decrypting under the
     * wrong key usually fails the padding check and throws a GeneralSecurityException.
     */
    static byte[] aes(boolean encrypt, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * Keeps the first 8 of the 32 HMAC-SHA256 bytes, so the static form lets the test server
     * recompute the same value from the clear session key.
     */
    static byte[] cryptogram(byte[] sessionKey, byte[] data) throws GeneralSecurityException {
        return Arrays.copyOf(hmac(sessionKey, data), 8);
    }

    /**
     * copyOf grows a with zero bytes and arraycopy then overwrites them, e.g. {1,2} and {3} give
     * {1,2,3}; neither input is changed.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Every local key type uses this, so its output length follows the padding rule in aes.
     */
    byte[] seal(byte[] clear) throws GeneralSecurityException {
        return aes(true, mKey, clear);
    }

    byte[] open(byte[] sealed) throws GeneralSecurityException {
        return aes(false, mKey, sealed);
    }

    // McbpCryptoServices

    @Override public DatabaseCrypto getDatabaseCrypto() { return this; }
    /**
     * Each role getter returns this same object, so all roles share mKey and mLastCryptogramInput.
     */
    @Override public DatabaseUpgradeCrypto getDatabaseUpgradeCrypto() { return this; }
    @Override public RemoteManagementCrypto getRemoteManagementCrypto() { return this; }
    @Override public TransactionCrypto getTransactionCrypto() { return this; }
    @Override public WalletDataCrypto getWalletDataCrypto() { return this; }
    /**
     * The key managers are null here, so callers that reach them get null.
     */
    @Override public KeyLifeCycleManager getDatabaseStorageKeyManager() { return null; }
    @Override public KeyLifeCycleManager getDatabaseStorageMacKeyManager() { return null; }
    @Override public KeyLifeCycleManager getLocalDataEncryptionKeyManager() { return null; }
    @Override public KeyLifeCycleManager getRemoteManagementKeyEncryptionKeyManager() { return null; }
    @Override public KeyLifeCycleManager getWalletDataEncryptionKeyManager() { return null; }
    @Override public boolean wipeCryptoParameters() { return true; }

    // Database

    @Override public DstDekEncryptedData encryptDataForStorage(byte[] data) throws GeneralSecurityException {
        // Storage data and its MAC both use mKey, the one key behind every local seal.
        return new DstDekEncryptedData(seal(data));
    }
    @Override public byte[] unencryptStoredDataForUse(DstDekEncryptedData data) throws GeneralSecurityException {
        return open(data.getEncryptedData());
    }
    @Override public byte[] generateMac(byte[] data) throws GeneralSecurityException { return hmac(mKey, data); }
    /**
     * keyId plays no part, so this returns the same bytes as the one-argument form.
     */
    @Override public byte[] generateMac(byte[] keyId, byte[] data) throws GeneralSecurityException { return hmac(mKey, data); }
    @Override public boolean isMacValid(byte[] data, byte[] mac) throws GeneralSecurityException {
        // Recomputes the full 32-byte HMAC, so a truncated or padded mac compares unequal.
        return Arrays.equals(mac, hmac(mKey, data));
    }
    @Override public LocalDekEncryptedData encryptDataUsingLocalDekKey(byte[] data) throws GeneralSecurityException {
        return new LocalDekEncryptedData(seal(data));
    }
    @Override public RMKekEncryptedData encryptDataUsingRemoteKekKey(byte[] data) throws GeneralSecurityException {
        return new RMKekEncryptedData(seal(data));
    }

    // Wallet data: the wallet's own encryption is none here

    @Override public WalletDekEncryptedData encryptWalletData(CustomEncryptedData data) {
        try {
            // Seals the custom data's bytes as given; a crypto failure returns null instead of
            // throwing.
            return new WalletDekEncryptedData(seal(data.getEncryptedData()));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
    @Override public WalletDekEncryptedData encryptWalletData(byte[] keyId, CustomEncryptedData data) {
        // Ignores keyId and gives the same result as the one-argument form.
        return encryptWalletData(data);
    }

    // Remote management

    @Override public RMKekEncryptedData generateEncryptedRgk() throws GeneralSecurityException {
        // The 16 random bytes become a 32-byte sealed value because of padding.
        return new RMKekEncryptedData(seal(random(16)));
    }
    /** The test CMS-D's "public key" is a shared AES key. */
    @Override public CmsDPublicKeyEncryptedData createSignedRgk(RMKekEncryptedData rgk, byte[] cmsdKey) throws GeneralSecurityException {
        // Opens the RGK and encrypts it under cmsdKey, so the server recovers it with aes(false,
        // cmsdKey, ...).
        return new CmsDPublicKeyEncryptedData(aes(true, cmsdKey, open(rgk.getEncryptedData())));
    }
    @Override public RMKekEncryptedData exchangeRgkForRmKek(RMKekEncryptedData rgk, RgkEncryptedData data) throws GeneralSecurityException {
        // The clear RGK decrypts the payload, and the result is resealed for local storage.
        return new RMKekEncryptedData(seal(aes(false, open(rgk.getEncryptedData()), data.getEncryptedData())));
    }
    @Override public RgkEncryptedData encryptPinBlockWithRgk(RMKekEncryptedData rgk, WalletIdentificationDataProvider id,
                                                             WalletDekEncryptedData pin) throws GeneralSecurityException {
        // The pin must have been sealed by this instance, for example through encryptWalletData;
        // id is not used.
        return new RgkEncryptedData(aes(true, open(rgk.getEncryptedData()), open(pin.getEncryptedData())));
    }
    @Override public DekEncryptedData encryptPinBlockWithDek(RMKekEncryptedData dek, WalletIdentificationDataProvider id,
                                                             WalletDekEncryptedData pin) throws GeneralSecurityException {
        return new DekEncryptedData(aes(true, open(dek.getEncryptedData()), open(pin.getEncryptedData())));
    }
    @Override public TransportKeyEncryptedData buildRemoteServiceRequest(RMKekEncryptedData transportKey, RMKekEncryptedData macKey,
                                                                        byte[] request, WalletIdentificationDataProvider id,
                                                                        SessionData session, int counter) throws GeneralSecurityException {
        // Big-endian low three bytes: counter 0x010203 gives 01 02 03, and higher bits drop, so
        // 0x01000005 gives 00 00 05.
        byte[] counterBytes = {(byte) (counter >> 16), (byte) (counter >> 8), (byte) counter};
        // The result is the 3 counter bytes followed by the ciphertext; macKey, id and session are
        // not used.
        return new TransportKeyEncryptedData(concat(counterBytes, aes(true, open(transportKey.getEncryptedData()), request)));
    }
    @Override public byte[] decryptRemoteServiceResponse(RMKekEncryptedData transportKey, RMKekEncryptedData macKey,
                                                         TransportKeyEncryptedData response, SessionData session) throws GeneralSecurityException {
        byte[] data = response.getEncryptedData();
        // Drops the first 3 bytes without checking them; a response shorter than 3 bytes makes
        // copyOfRange throw.
        return aes(false, open(transportKey.getEncryptedData()), Arrays.copyOfRange(data, 3, data.length));
    }
    @Override public byte[] decryptPushedRemoteData(RMKekEncryptedData transportKey, RMKekEncryptedData macKey, byte[] data)
            throws GeneralSecurityException {
        // Pushed data has no counter prefix, so the whole array is ciphertext.
        return aes(false, open(transportKey.getEncryptedData()), data);
    }
    @Override public byte[] calculateAuthenticationCode(SessionData session, byte[] keySetId, WalletIdentificationDataProvider id)
            throws GeneralSecurityException {
        // Order matters: the digest is over keySetId followed by the session code, 32 bytes.
        return sha256(concat(keySetId, session.getSessionCode()));
    }
    @Override public LocalDekEncryptedData exchangeIccKekForLocalDek(DekEncryptedData iccKek, RMKekEncryptedData dek,
                                                                    IccKekEncryptedKey key) throws GeneralSecurityException {
        // Unwraps the KEK under the clear DEK before any key part can be read.
        byte[] kek = aes(false, open(dek.getEncryptedData()), iccKek.getEncryptedData());
        byte[] clear = new byte[0];
        // The five parts are decrypted and appended in this fixed order, and initIccKey relies on
        // the total length.
        for (byte[] part : new byte[][] {key.getU().getEncryptedData(), key.getP().getEncryptedData(),
                key.getQ().getEncryptedData(), key.getDp().getEncryptedData(), key.getDq().getEncryptedData()}) {
            // Each part must be a separately padded ciphertext under kek, or decryption throws.
            clear = concat(clear, aes(false, kek, part));
        }
        return new LocalDekEncryptedData(seal(clear));
    }
    @Override public LocalDekEncryptedData exchangeDekForLocalDek(DekEncryptedData data, RMKekEncryptedData dek) throws GeneralSecurityException {
        return new LocalDekEncryptedData(seal(aes(false, open(dek.getEncryptedData()), data.getEncryptedData())));
    }
    @Override public LocalDekEncryptedData getLocalDekEncryptedIdn(RMKekEncryptedData dek, DekEncryptedData idn) throws GeneralSecurityException {
        // Argument order is swapped when passing on to exchangeDekForLocalDek.
        return exchangeDekForLocalDek(idn, dek);
    }

    // Transaction

    @Override public TransactionCryptograms buildGenerateAcCryptograms(byte[] data, LocalDekEncryptedData umd,
                                                                      LocalDekEncryptedData md) throws GeneralSecurityException {
        // Stores the caller's array reference itself, so later changes to it by the caller show
        // through this field.
        mLastCryptogramInput = data;
        // Both keys are opened from their local seals, so umd and md must come from this instance.
        final byte[] umdCryptogram = cryptogram(open(umd.getEncryptedData()), data);
        final byte[] mdCryptogram = cryptogram(open(md.getEncryptedData()), data);
        return new TransactionCryptograms() {
            @Override public byte[] getUmdCryptogram() { return umdCryptogram; }
            @Override public byte[] getMdCryptogram() { return mdCryptogram; }
        };
    }
    @Override public TransactionCryptograms buildComputeCcCryptograms(byte[] data, LocalDekEncryptedData umd,
                                                                     LocalDekEncryptedData md) throws GeneralSecurityException {
        // Goes through buildGenerateAcCryptograms, so it also updates mLastCryptogramInput.
        return buildGenerateAcCryptograms(data, umd, md);
    }
    @Override public int initIccKey(LocalDekEncryptedData iccKey) throws GeneralSecurityException {
        // Returns two fifths of the clear length: five 64-byte parts give 320 bytes and a result
        // of 128.
        return open(iccKey.getEncryptedData()).length * 2 / 5;
    }
    @Override public byte[] buildSignedDynamicApplicationData(byte[] ddaHeader, byte[] ddaTrailer, byte[] dadHeader,
                                                              byte[] applicationData, LocalDekEncryptedData idn) {
        // Always throws, so any test path that needs this method fails.
        throw new UnsupportedOperationException("no CDA in these tests");
    }
    @Override public LocalDekEncryptedData encryptSessionKey(byte[] key) {
        try {
            // Returns null rather than throwing when sealing fails.
            return new LocalDekEncryptedData(seal(key));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
    /** The single use key XOR the PIN digits, as the CMS-D binds UMD keys to the mobile PIN. */
    @Override public LocalDekEncryptedData deriveSessionKeyFromSingleUseKey(PinDataProvider pin, LocalDekEncryptedData suk)
            throws GeneralSecurityException {
        // Opens both the single use key and the current PIN, binds them, and reseals the result.
        return new LocalDekEncryptedData(seal(bindToPin(open(suk.getEncryptedData()), open(pin.getEncryptedCurrentPin().getEncryptedData()))));
    }
    /**
     * Static so the test server can derive the same key. The PIN repeats over the key, so with a
     * 4-byte PIN key[5] is XORed with pin[1]. XOR undoes itself, so binding twice with the same
     * PIN gives back the key. An empty PIN with a non-empty key throws ArithmeticException.
     */
    static byte[] bindToPin(byte[] key, byte[] pin) {
        byte[] result = key.clone();
        for (int i = 0; i < result.length; i++) {
            result[i] ^= pin[i % pin.length];
        }
        return result;
    }
    @Override public byte[] sha1(byte[] data) { return digest("SHA-1", data); }
    @Override public byte[] sha256(byte[] data) { return digest("SHA-256", data); }
    private static byte[] digest(String algorithm, byte[] data) {
        try {
            // A missing algorithm surfaces as an unchecked IllegalStateException, so sha1 and
            // sha256 declare no checked exceptions.
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
