package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;

import java.security.GeneralSecurityException;

/**
 * Encryption and MAC of the data the SDK stores in its database.
 */
public interface DatabaseCrypto {

    DstDekEncryptedData encryptDataForStorage(byte[] data) throws GeneralSecurityException;

    byte[] unencryptStoredDataForUse(DstDekEncryptedData encryptedData) throws GeneralSecurityException;

    /**
     * MAC with the current database MAC key.
     */
    byte[] generateMac(byte[] data) throws GeneralSecurityException;

    /**
     * MAC with the database MAC key of the given id (used during a key rollover).
     */
    byte[] generateMac(byte[] dataStorageMacKeyId, byte[] data) throws GeneralSecurityException;

    boolean isMacValid(byte[] data, byte[] mac) throws GeneralSecurityException;
}
