package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;

import java.security.GeneralSecurityException;

/**
 * Cryptography of a payment; keys are given encrypted with the local data encryption key.
 */
public interface TransactionCrypto {

    /**
     * Application cryptograms (MAC over the data) with the UMD and MD session keys.
     */
    TransactionCryptograms buildGenerateAcCryptograms(byte[] data, LocalDekEncryptedData umdSessionKey,
                                                      LocalDekEncryptedData mdSessionKey)
            throws GeneralSecurityException;

    /**
     * CVC3 cryptograms (3DES of the data) with the UMD and MD session keys.
     */
    TransactionCryptograms buildComputeCcCryptograms(byte[] data, LocalDekEncryptedData umdSessionKey,
                                                     LocalDekEncryptedData mdSessionKey)
            throws GeneralSecurityException;

    /**
     * Loads the ICC private key for signing; returns the key length in bytes.
     */
    int initIccKey(LocalDekEncryptedData iccPrivateKey) throws GeneralSecurityException;

    byte[] buildSignedDynamicApplicationData(byte[] ddaHeader, byte[] ddaTrailer, byte[] dadHeader,
                                             byte[] applicationData, LocalDekEncryptedData idn)
            throws GeneralSecurityException;

    LocalDekEncryptedData encryptSessionKey(byte[] sessionKey);

    /**
     * Session key of a single use key combined with the mobile PIN.
     */
    LocalDekEncryptedData deriveSessionKeyFromSingleUseKey(PinDataProvider pinDataProvider,
                                                           LocalDekEncryptedData singleUseKey)
            throws GeneralSecurityException;

    byte[] sha1(byte[] data);

    byte[] sha256(byte[] data);

    /**
     * The cryptograms of one transaction.
     */
    interface TransactionCryptograms {

        byte[] getUmdCryptogram();

        byte[] getMdCryptogram();
    }
}
