package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;

import java.security.GeneralSecurityException;

/**
 * Encryption of clear data found in databases of older SDK versions.
 */
public interface DatabaseUpgradeCrypto {

    LocalDekEncryptedData encryptDataUsingLocalDekKey(byte[] data) throws GeneralSecurityException;

    RMKekEncryptedData encryptDataUsingRemoteKekKey(byte[] data) throws GeneralSecurityException;
}
