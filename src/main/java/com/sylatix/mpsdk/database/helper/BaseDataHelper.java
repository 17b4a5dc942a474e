package com.sylatix.mpsdk.database.helper;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.database.TamperProcessor;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to be extended by specific table data helpers.
 *
 */
abstract class BaseDataHelper {

    final LogUtils mLogUtils = LogUtils.getInstance("DATABASE");
    final DatabaseHelper mDatabaseHelper;
    final DatabaseCrypto mDatabaseCrypto;
    private final TamperProcessor mTamperProcessor;

    /**
     * Set while a background tamper pass runs for this helper. verifyDataTamperAsync reads it so
     * it does not start a second pass.
     */
    private AtomicBoolean accessLock;

    BaseDataHelper(DatabaseContext context) {
        mDatabaseCrypto = context.getDatabaseCrypto();
        mDatabaseHelper = context.getDatabaseHelper();
        mTamperProcessor = new TamperProcessor(mDatabaseCrypto,context.getSecurityIncidentService());
        accessLock = new AtomicBoolean(false);
    }
    /**
     * Re-encrypts SRC_DEK data under DST_DEK for storage. A GeneralSecurityException is logged,
     * not propagated, and the method returns null.
     */
    DstDekEncryptedData encryptDataForStorage(byte[] srcDekEncryptedData) {
        try {
            // Re-encrypt SRC_DEK encrypted data with DST_DEK before saving to database
            DstDekEncryptedData dstDekEncryptedData = mDatabaseCrypto.encryptDataForStorage(srcDekEncryptedData);
            // Only the encrypted bytes are carried over into the returned object.
            return new DstDekEncryptedData(dstDekEncryptedData.getEncryptedData());
        } catch (GeneralSecurityException gse) {
            mLogUtils.errorLog("Error in encryptDataForStorage: ", gse);
        }
        return null;
    }
    /**
     * Reverses encryptDataForStorage and returns the SRC_DEK-encrypted bytes. It returns null if
     * decryption throws.
     */
    byte[] unEncryptDataForStorage(DstDekEncryptedData dstDekEncryptedData) {
        try {
            ByteArray dataFromDatabase = ByteArray.of(dstDekEncryptedData.getEncryptedData());
            mLogUtils.debugLog("dataFromDatabase unEncryptDataForStorage(): " + dataFromDatabase.toHexString());
            mLogUtils.debugLog("dataFromDatabase length unEncryptDataForStorage(): " + dataFromDatabase.getLength());

            byte[] srcDekEncryptedData = mDatabaseCrypto.unencryptStoredDataForUse(new DstDekEncryptedData(dataFromDatabase.getBytes()));
            return srcDekEncryptedData;
        } catch (GeneralSecurityException gse) {
            mLogUtils.errorLog(gse, "Error in unEncryptDataForStorage");
        }
        return null;
    }
    /**
     * Calculate the checksum before storing the date in database.
     *
     * @param unprotectedData the data whose checksum should be calculated
     *
     * @return the checksum of given unprotectedData
     */
    byte[] calculateChecksum(String unprotectedData) {
        // The checksum is over the string's bytes in the default charset. Verification must build
        // the identical string and encode it the same way.
        return mTamperProcessor.calculateChecksum(unprotectedData.getBytes());
    }
    boolean verifyAndReportDataTamper(String unprotectedDataName, byte[] unprotectedDataChecksum, byte[] unprotectedData) {
        return mTamperProcessor.verifyAndReportDataTamper(unprotectedDataName, unprotectedDataChecksum, unprotectedData);
    }
    private boolean isTamperServiceEnabled() {
        return mTamperProcessor.isTamperDetectionOn();
    }
    /**
     * Does nothing while tamper detection is off. While a pass holds the lock, a call only logs.
     */
    void verifyDataTamperAsync() {
        if (isTamperServiceEnabled()) {
            if (!isLocked()){
                // run on thread that allows for synchronous processing
                Thread asyncTamperThread = new AsyncTamperVerificationThread(this);
                asyncTamperThread.start();
            } else {
                mLogUtils.debugLog("Tamper verification already in progress for class ="+this.getClass().getSimpleName());
            }
        }
    }

    /**
     * Abstract method to be implemented for tamper detection that will be processed asynch.
     */
    public abstract void processTamperDetection();
    /**
     * Acquires a lock, returns immediately if the lock is available.
     */
    public void acquireLock() {
        // Never blocks. If the flag is already set, it stays set and the call returns.
        accessLock.compareAndSet(false, true);
    }

    /**
     * Releases a lock, returns immediately if the lock is available.
     */
    public void releaseLock() {
        // Clears the flag. If the flag was not set, nothing changes.
        accessLock.compareAndSet(true, false);
    }

    /**
     * Checks if the lock is acquired or not.
     *
     * @return returns "true" if the lock is acquired, returns "false" if the lock is available
     */
    public boolean isLocked() {
        return accessLock.get();
    }
}
