package com.sylatix.mpsdk.database.models;

import com.sylatix.mpsdk.componentinterface.crypto.KeyDataRollover;

/**
 * Holds the rollover objects for the data storage encryption and MAC keys, with the current and
 * alternate identifier of each key. The object has no setters. The byte arrays, however, are kept
 * and returned by reference, so the contents can still change through any caller that holds them.
 */
public class RolloverData {

    private KeyDataRollover dataStorageKeyDataRollover;
    private KeyDataRollover dataStorageMacDataRollover;
    private byte[] currentDataStorageEncryptionKeyId;
    private byte[] alternateDataStorageEncryptionKeyId;
    private byte[] currentDataStorageMacKeyId;
    private byte[] alternateDataStorageMacKeyId;

    /**
     * Constructor of rollover data
     *
     * @param dataStorageKeyDataRollover        data storage key data rollover
     * @param dataStorageMacDataRollover        data storage mac data rollover
     * @param currentDataStorageEncryptionKeyId current data storage encryption key identifier
     * @param alternateDataStorageEncryptionKeyId alternate data storage encryption key identifier
     * @param currentDataStorageMacKeyId        current data storage mac key identifier
     * @param alternateDataStorageMacKeyId      alternate data storage mac key identifier
     */
    public RolloverData(KeyDataRollover dataStorageKeyDataRollover, KeyDataRollover dataStorageMacDataRollover, byte[] currentDataStorageEncryptionKeyId, byte[] alternateDataStorageEncryptionKeyId, byte[] currentDataStorageMacKeyId, byte[] alternateDataStorageMacKeyId) {
        // Arguments are stored as given, with no null checks and no copying of arrays. If the
        // caller changes or zeroes an identifier array afterwards, the change shows up here.
        this.dataStorageKeyDataRollover = dataStorageKeyDataRollover;
        this.dataStorageMacDataRollover = dataStorageMacDataRollover;
        this.currentDataStorageEncryptionKeyId = currentDataStorageEncryptionKeyId;
        this.alternateDataStorageEncryptionKeyId = alternateDataStorageEncryptionKeyId;
        this.currentDataStorageMacKeyId = currentDataStorageMacKeyId;
        this.alternateDataStorageMacKeyId = alternateDataStorageMacKeyId;
    }

    /**
     * Obtain the data storage key data rollover
     *
     * @return data storage key data rollover
     */
    public KeyDataRollover getDataStorageKeyDataRollover() {
        return dataStorageKeyDataRollover;
    }

    /**
     * Obtain the data storage mac data rollover
     *
     * @return data storage mac data rollover
     */
    public KeyDataRollover getDataStorageMacDataRollover() {
        return dataStorageMacDataRollover;
    }

    /**
     * Obtain the current data storage encryption key identifier
     *
     * @return current data storage encryption key identifier
     */
    public byte[] getCurrentDataStorageEncryptionKeyId() {
        // Returns the stored identifier array itself, not a copy.
        return currentDataStorageEncryptionKeyId;
    }

    /**
     * Obtain the alternate data storage encryption key identifier
     *
     * @return alternate data storage encryption key identifier
     */
    public byte[] getAlternateDataStorageEncryptionKeyId() {
        return alternateDataStorageEncryptionKeyId;
    }

    /**
     * Obtain the current data storage mac key identifier
     *
     * @return current data storage mac key identifier
     */
    public byte[] getCurrentDataStorageMacKeyId() {
        return currentDataStorageMacKeyId;
    }

    /**
     * Obtain the alternate data storage mac key identifier
     *
     * @return alternate data storage mac key identifier
     */
    public byte[] getAlternateDataStorageMacKeyId() {
        return alternateDataStorageMacKeyId;
    }
}
