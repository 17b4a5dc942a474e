package com.sylatix.mpsdk.componentinterface.remotemanagement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;

/**
 * What the wallet sends to register the payment application with CMS-D.
 */
public interface RegistrationRequestParameters {

    /**
     * The random generated key, encrypted with the CMS-D public key.
     */
    CmsDPublicKeyEncryptedData getRandomGeneratedKey();

    /**
     * The new mobile PIN block under the random generated key; null when no PIN was given.
     */
    RgkEncryptedData getNewMobilePin();
}
