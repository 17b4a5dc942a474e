package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

import java.security.GeneralSecurityException;

/**
 * Cryptography of the exchanges with CMS-D: registration, protected messages and the keys they
 * carry.
 */
public interface RemoteManagementCrypto {

    /**
     * A new random generated key (RGK), encrypted with the RM-KEK.
     */
    RMKekEncryptedData generateEncryptedRgk() throws GeneralSecurityException;

    /**
     * The RGK encrypted with the CMS-D public key.
     */
    CmsDPublicKeyEncryptedData createSignedRgk(RMKekEncryptedData encryptedRgk, byte[] cmsdPublicKey)
            throws GeneralSecurityException;

    /**
     * A key sent under the RGK, re-encrypted with the RM-KEK.
     */
    RMKekEncryptedData exchangeRgkForRmKek(RMKekEncryptedData encryptedRgk, RgkEncryptedData rgkEncryptedData)
            throws GeneralSecurityException;

    RgkEncryptedData encryptPinBlockWithRgk(RMKekEncryptedData encryptedRgk,
                                            WalletIdentificationDataProvider walletIdentificationDataProvider,
                                            WalletDekEncryptedData pin)
            throws GeneralSecurityException;

    DekEncryptedData encryptPinBlockWithDek(RMKekEncryptedData encryptedDek,
                                            WalletIdentificationDataProvider walletIdentificationDataProvider,
                                            WalletDekEncryptedData pin)
            throws GeneralSecurityException;

    /**
     * Encrypts and MACs a request with the session keys derived from the transport and MAC keys.
     */
    TransportKeyEncryptedData buildRemoteServiceRequest(RMKekEncryptedData encryptedTransportKey,
                                                        RMKekEncryptedData encryptedMacKey,
                                                        byte[] serviceRequestData,
                                                        WalletIdentificationDataProvider walletIdentificationDataProvider,
                                                        SessionData sessionData,
                                                        int counter)
            throws GeneralSecurityException;

    /**
     * Checks the MAC of a response and decrypts it.
     */
    byte[] decryptRemoteServiceResponse(RMKekEncryptedData encryptedTransportKey,
                                        RMKekEncryptedData encryptedMacKey,
                                        TransportKeyEncryptedData encryptedResponseData,
                                        SessionData sessionData)
            throws GeneralSecurityException;

    /**
     * Checks the MAC of pushed data and decrypts it.
     */
    byte[] decryptPushedRemoteData(RMKekEncryptedData encryptedTransportKey,
                                   RMKekEncryptedData encryptedMacKey,
                                   byte[] encryptedPushedRemoteData)
            throws GeneralSecurityException;

    byte[] calculateAuthenticationCode(SessionData sessionData, byte[] mobileKeySetId,
                                       WalletIdentificationDataProvider walletIdentificationDataProvider)
            throws GeneralSecurityException;

    /**
     * The ICC private key sent by CMS-D, re-encrypted with the local data encryption key.
     */
    LocalDekEncryptedData exchangeIccKekForLocalDek(DekEncryptedData dekEncryptedIccKek,
                                                    RMKekEncryptedData encryptedDek,
                                                    IccKekEncryptedKey iccKekEncryptedKey)
            throws GeneralSecurityException;

    /**
     * A key sent by CMS-D under the DEK, re-encrypted with the local data encryption key.
     */
    LocalDekEncryptedData exchangeDekForLocalDek(DekEncryptedData dekEncryptedData, RMKekEncryptedData encryptedDek)
            throws GeneralSecurityException;

    LocalDekEncryptedData getLocalDekEncryptedIdn(RMKekEncryptedData encryptedDek, DekEncryptedData dekEncryptedIdn)
            throws GeneralSecurityException;
}
