package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

/**
 * Identity of the payment application instance towards CMS-D.
 */
public interface WalletIdentificationDataProvider {

    byte[] getPaymentAppInstanceId();

    byte[] getPaymentAppProviderId();

    WalletDekEncryptedData getEncryptedDeviceFingerPrint();

    /**
     * The device fingerprint encrypted with the new wallet key after a rollover.
     */
    void onKeyRollover(WalletDekEncryptedData encryptedDeviceFingerPrint);
}
