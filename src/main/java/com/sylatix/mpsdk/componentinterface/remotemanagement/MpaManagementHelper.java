package com.sylatix.mpsdk.componentinterface.remotemanagement;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;

import java.security.GeneralSecurityException;

/**
 * Registration of the payment application (MPA) with CMS-D.
 */
public interface MpaManagementHelper {

    /**
     * Data of the registration request; the PIN provider may be null.
     */
    RegistrationRequestParameters getRegistrationRequestData(byte[] cmsdPublicKey, PinDataProvider mobilePinDataProvider)
            throws GeneralSecurityException;

    /**
     * The new PIN encrypted with the mobile DEK, for a set PIN request.
     */
    DekEncryptedData getSetPinRequestData(PinDataProvider pinDataProvider) throws GeneralSecurityException;

    /**
     * Stores the mobile keys of the registration response and the remote management address.
     */
    void setRegistrationResponseData(RgkEncryptedMobileKeys rgkEncryptedMobileKeys, String remoteManagementUrl)
            throws GeneralSecurityException;
}
