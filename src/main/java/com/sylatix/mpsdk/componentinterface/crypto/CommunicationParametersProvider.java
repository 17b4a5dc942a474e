package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;

import java.security.GeneralSecurityException;

/**
 * Stores the mobile keys and the address of the remote management service.
 */
public interface CommunicationParametersProvider {

    void setCommunicationParameters(RMKekEncryptedMobileKeys encryptedMobileKeys, String remoteManagementServiceUrl)
            throws GeneralSecurityException;

    /**
     * Null when no keys are stored.
     */
    RMKekEncryptedMobileKeys getEncryptedMobileKeys() throws GeneralSecurityException;

    String getRemoteManagementServiceUrl();

    boolean hasCommunicationParameters();
}
