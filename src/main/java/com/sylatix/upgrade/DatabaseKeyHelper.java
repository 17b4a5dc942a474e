/*
 * Derives a per-device AES key from a device id, a package key and a random value kept in a
 * private preferences file, and uses it to encrypt with AES-ECB and ISO 7816 style padding. It
 * also wraps a DatabaseCrypto so storage data can be encrypted with or without an appended MAC.
 * Key requests go from getDatabaseKey or getDatabaseKeyUsingImei into prepareDatabaseKey, which
 * creates the random value and saves the id on first use, so later calls reuse both. encrypt and
 * decryptAes both pass through aesEcbWithPadding, which pads before encrypting and strips padding
 * after decrypting. The storage methods log any GeneralSecurityException and return null.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.database.utils.DatabaseUtils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class DatabaseKeyHelper {
    /**
     * Fallback package key, mixed into the derived key when the upgrade helper supplies none or an
     * empty one.
     */
    private static final byte[] MPA_KEY = new byte[]
            {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private Context mContext;
    /**
     * Preferences file holding the creation flag, the stored random value and the saved device id
     * that key derivation reads.
     */
    private static final String PREFS_NAME = "MCBP";
    private static final String KEY_CREATED = "key_created";
    private static final String KEY_STORAGE = "storage";
    private static final String KEY_DEVICE_ID = "deviceID";
    private final LogUtils mLogUtils = LogUtils.getInstance("DATABASE UPGRADE");
    private final DatabaseUpgradeHelper mDatabaseUpgradeHelper;
    private final DatabaseCrypto mDatabaseCrypto;
    /**
     * AES block size in bytes, also used as the padding block, the random value length and the IV
     * length.
     */
    private static final int DEFAULT_BLOCK_SIZE = 16;

    private enum Mode {
        ENCRYPT,
        DECRYPT
    }

    DatabaseKeyHelper(Context pContext, DatabaseUpgradeHelper pDatabaseUpgradeHelper,
                      DatabaseCrypto pDatabaseCrypto){
        mContext = pContext;
        mDatabaseUpgradeHelper = pDatabaseUpgradeHelper;
        mDatabaseCrypto = pDatabaseCrypto;
    }

    /**
     * Rebuilds the key from the id saved earlier in preferences rather than the current
     * ANDROID_ID, so data encrypted under that saved id stays readable; if no id was saved, null
     * is passed on.
     */
    protected byte[] getDatabaseKeyUsingImei(){
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String serialNo = preferences.getString(KEY_DEVICE_ID, null);
        return prepareDatabaseKey(serialNo);
    }

    /**
     * Returns SHA-256(SHA-256(uniqueId) || package key || stored random string bytes), a 32-byte
     * value that SecretKeySpec takes as an AES-256 key; the same id, package key and preferences
     * always give the same key.
     */
    private byte[] prepareDatabaseKey(String uniqueId) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Only on the first call, 16 random bytes are saved as a hex string; the flag stops later
        // calls from replacing them, which would change every key derived afterwards.
        if (!preferences.getBoolean(KEY_CREATED, false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_STORAGE, DatabaseUtils.byteArrayToHexString(getRandom(DEFAULT_BLOCK_SIZE)));
            editor.putBoolean(KEY_CREATED, true);
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // read further down already sees the new value.
            editor.apply();
        }
        // The first id stored is kept, and later calls with a different id do not overwrite it.
        if (preferences.getString(KEY_DEVICE_ID, null) == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_DEVICE_ID, uniqueId);
            editor.apply();
        }
        byte[] mpa_key;
        // A non-empty key from the upgrade helper takes precedence over the fallback.
        if (mDatabaseUpgradeHelper.getMpaKey() != null && mDatabaseUpgradeHelper.getMpaKey().length > 0) {
            mpa_key = mDatabaseUpgradeHelper.getMpaKey();
        } else {
            // Use default package key.
            mpa_key = MPA_KEY;
        }
        byte[] serial_no;
        // A failure here, including a null uniqueId, is rethrown as a RuntimeException carrying
        // the cause's text.
        try {
            serial_no = sha256(uniqueId.getBytes());
        } catch (RuntimeException e) {
            throw new RuntimeException("Unable to generate the DB key: " + e);
        }
        // The characters of the hex string are hashed as they are, not decoded back to the random
        // bytes; if nothing is stored, this part is empty.
        byte[] storedRnd = preferences.getString(KEY_STORAGE, "").getBytes();
        byte[] keyData = new byte[serial_no.length + mpa_key.length + storedRnd.length];
        System.arraycopy(serial_no, 0, keyData, 0, serial_no.length);
        System.arraycopy(mpa_key, 0, keyData, serial_no.length, mpa_key.length);
        System.arraycopy(storedRnd, 0, keyData, serial_no.length + mpa_key.length, storedRnd.length);
        // Intermediate buffers are wiped once they have been copied into keyData, and keyData is
        // wiped after hashing.
        DatabaseUtils.clearByteArray(serial_no);
        DatabaseUtils.clearByteArray(storedRnd);
        byte[] key;
        try {
            key = sha256(keyData);
        } catch (RuntimeException e) {
            throw new RuntimeException("Unable to generate the DB key: " + e);
        }
        DatabaseUtils.clearByteArray(keyData);
        return key;
    }

    /**
     * Tries the SHA1PRNG provider, drawing and discarding one byte before filling the result, and
     * falls back to the default SecureRandom if that algorithm is unavailable.
     */
    private byte[] getRandom(int size) {
        byte[] random = new byte[size];
        try {
            SecureRandom rng = SecureRandom.getInstance("SHA1PRNG");
            rng.nextBytes(new byte[1]);
            rng.nextBytes(random);
        } catch (NoSuchAlgorithmException e) {
            SecureRandom rng = new SecureRandom();
            rng.nextBytes(random);
        }
        return random;
    }

    /**
     * Encrypts data using the stored/protected database key
     *
     * @param pTokenPan data to encrypt
     * @return encrypted data
     */
    public byte[] encrypt(byte[] pTokenPan) throws GeneralSecurityException, InvalidInput {
        // The derived key is wiped in finally, so it is cleared even when encryption throws.
        byte[] dbKey = getDatabaseKey();
        try {
            return encrypt(pTokenPan, dbKey);
        } finally {
            DatabaseUtils.clearByteArray(dbKey);
        }
    }

    /**
     * Uses the current ANDROID_ID as the id, which also becomes the saved id if none was stored
     * yet.
     */
    protected byte[] getDatabaseKey() throws GeneralSecurityException {
        String uniqueId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return prepareDatabaseKey(uniqueId);
    }

    byte[] encrypt(byte[] pTokenPan, byte[] pDbKey) throws GeneralSecurityException, InvalidInput {
        return aesEcbWithPadding(pTokenPan, pDbKey, Mode.ENCRYPT);
    }

    /**
     * Padding always precedes encryption and is removed only after decryption, because the cipher
     * itself runs without padding.
     */
    private byte[] aesEcbWithPadding(byte[] data, byte[] key, Mode mode) throws GeneralSecurityException {
        if (mode == Mode.ENCRYPT) {
            return aesEcb(addIso7816Padding(data), key, Mode.ENCRYPT);
        } else {
            return removeIso7816Padding(aesEcb(data, key, Mode.DECRYPT));
        }
    }

    private static byte[] addIso7816Padding(byte[] data) {
        return addIso7816Padding(data, DEFAULT_BLOCK_SIZE);
    }

    final byte[] aesEcb(byte[] data, byte[] key, Mode mode) throws GeneralSecurityException {
        return aes(data, key, mode, true);
    }

    private static byte[] removeIso7816Padding(byte[] tokenPan) throws GeneralSecurityException {
        return removeIso7816Padding(tokenPan, DEFAULT_BLOCK_SIZE);
    }

    /**
     * Always adds between 1 and 16 bytes: 10 bytes become 16 with 0x80 at index 10, and 16 bytes
     * become 32 with 0x80 at index 16, so index data.length is always in range and the rest stays
     * zero.
     */
    private static byte[] addIso7816Padding(byte[] data, int blockSize) {
        int iPos = 0;
        byte[] paddedData = new byte[data.length + blockSize - (data.length % blockSize)];
        System.arraycopy(data, iPos, paddedData, iPos, data.length);
        iPos = data.length;
        paddedData[iPos] = (byte) 0x80;
        return paddedData;
    }

    /**
     * Cipher exceptions are rethrown as a GeneralSecurityException holding the original
     * exception's text; callers in this class always pass ecb as true.
     */
    private static byte[] aes(byte[] data, byte[] key, Mode mode, boolean ecb) throws GeneralSecurityException {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        try {
            byte[] iv = new byte[DEFAULT_BLOCK_SIZE];
            // With NoPadding the input length must be a multiple of 16, otherwise doFinal fails
            // with IllegalBlockSizeException.
            Cipher cipher = Cipher.getInstance("AES/" + (ecb ? "ECB" : "CBC") + "/NoPadding");
            if (mode == Mode.ENCRYPT) {
                if (ecb) {
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
                }
            } else {
                if (ecb) {
                    cipher.init(Cipher.DECRYPT_MODE, secretKey);
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                }
            }
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | BadPaddingException
                | IllegalBlockSizeException
                | InvalidAlgorithmParameterException e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     * Inputs shorter than one block are rejected before the scan.
     */
    private static byte[] removeIso7816Padding(byte[] data, int blockSize) throws GeneralSecurityException {
        if (data == null || data.length < blockSize) {
            throw new GeneralSecurityException("Invalid input size");
        }

        // Scan the last block backwards for the 0x80 padding marker
        int iCntr = data.length - 1;
        // iPadCount counts the marker plus the bytes after it; for 16 bytes ending in 0x80
        // followed by five zeros, the marker sits at index 10, iPadCount reaches 6, and 10 bytes
        // are returned.
        int iPadCount = 0;
        boolean messageFound = false;
        do {
            ++iPadCount;
            if (data[iCntr] != (byte) 0x00) {
                if (data[iCntr] == (byte) 0x80) {
                    messageFound = true;
                    break;
                }
            }
            --iCntr;
        } while (iCntr >= (data.length - blockSize));

        // If no 0x80 appears in the last block, the data is returned unchanged.
        if (messageFound) {
            byte[] unpaddedData = new byte[data.length - iPadCount];
            System.arraycopy(data, 0, unpaddedData, 0, data.length - iPadCount);
            return unpaddedData;
        } else {
            return data;
        }
    }

    private final byte[] sha256(final byte[] data) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            return messageDigest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
    }

    protected byte[] decryptAes(byte[] pData, byte[] pDbKey) throws InvalidInput, GeneralSecurityException {
        return aesEcbWithPadding(pData, pDbKey, Mode.DECRYPT);
    }

    /**
     * The result is the ciphertext followed directly by the MAC computed over that ciphertext;
     * unEncryptDataForStorageWithMac depends on this layout.
     */
    public DstDekEncryptedData encryptDataForStorageWithMac(byte[] bytes) {
        try {
            DstDekEncryptedData encryptStorage = mDatabaseCrypto.encryptDataForStorage(bytes);
            byte[] encryptionStorage = encryptStorage.getEncryptedData();
            byte[] macEncryptedData = mDatabaseCrypto.generateMac(encryptStorage.getEncryptedData());
            byte[] lBytes = new byte[encryptionStorage.length + macEncryptedData.length];
            int pos = 0;
            System.arraycopy(encryptionStorage, 0, lBytes, pos, encryptionStorage.length);
            pos += encryptionStorage.length;
            System.arraycopy(macEncryptedData, 0, lBytes, pos, macEncryptedData.length);
            return new DstDekEncryptedData(lBytes);
        } catch (GeneralSecurityException e) {
            mLogUtils.errorLog(e, "Error in encryptDataForStorageWithMac");
            return null;
        }
    }

    /**
     * This checks the MAC of the protected data before unencrypting it for use
     *
     * @param pData Encrypted data that protected with a MAC
     * @return Used-ready data
     */
    protected byte[] unEncryptDataForStorageWithMac(DstDekEncryptedData pData) {
        try {
            ByteArray byteArray=ByteArray.of(pData.getEncryptedData());
            mLogUtils.debugLog("dataFromDatabase unEncryptDataForStorageWithMac(): "+byteArray.toHexString());
            mLogUtils.debugLog("dataFromDatabase length unEncryptDataForStorageWithMac(): "+byteArray.getLength());
            // The last 64 bytes are taken as the MAC and everything before them as the ciphertext,
            // matching the layout written by encryptDataForStorageWithMac.
            ByteArray encryptedData = byteArray.copyOfRange(0, byteArray.getLength() - 64);
            byte[] encryptedData1=encryptedData.getBytes();
            ByteArray mac = byteArray.copyOfRange(byteArray.getLength() - 64, byteArray.getLength());
            byte[] macEncryptedData = mac.getBytes();
            boolean isValid = mDatabaseCrypto.isMacValid(encryptedData1, macEncryptedData);

            // Decryption runs only after the MAC check passes; a failed check is thrown, then
            // logged, and null is returned.
            if (!isValid) {
                throw new GeneralSecurityException("Attempted to unencrypt data for which the MAC was invalid");
            }
            return mDatabaseCrypto.unencryptStoredDataForUse(new DstDekEncryptedData(encryptedData1));

        } catch (GeneralSecurityException e) {
            mLogUtils.errorLog(e, "Error in unEncryptDataForStorageWithMac");
            return null;
        }
    }

    /**
     * This protects the data will be stored in the database
     *
     * @param pData Instance of data that is going to be stored in the database
     * @return Encrypted data to store in the database
     */
    public DstDekEncryptedData encryptDataForStorage(byte[] pData) {
        try {
            // The crypto object's result is unwrapped and rewrapped in a new DstDekEncryptedData.
            DstDekEncryptedData encryptStorage = mDatabaseCrypto.encryptDataForStorage(pData);
            byte[] encryptionStorage = encryptStorage.getEncryptedData();
            return new DstDekEncryptedData(encryptionStorage);
        } catch (GeneralSecurityException e) {
            mLogUtils.errorLog(e, "Error in encryptDataForStorage");
            return null;
        }
    }

    /**
     * This unencrypts data from the database and makes it usable.
     *
     * @param pData Encrypted data as it is stored in the database
     * @return Used-ready data
     */
    public byte[] unEncryptDataForStorage(DstDekEncryptedData pData) {
        try {
            // The stored bytes are passed through a ByteArray and rewrapped before decryption.
            ByteArray byteArray=ByteArray.of(pData.getEncryptedData());
            return(mDatabaseCrypto
                    .unencryptStoredDataForUse(new DstDekEncryptedData(byteArray.getBytes())));
        } catch (GeneralSecurityException e) {
            mLogUtils.errorLog(e, "Error in unEncryptDataForStorage");
            return null;
        }
    }
}
