package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

/**
 * Gives the SDK the mobile PIN, encrypted with the wallet data encryption key.
 */
public interface PinDataProvider {

    WalletDekEncryptedData getEncryptedCurrentPin();

    WalletDekEncryptedData getEncryptedNewPin();

    /**
     * The PIN encrypted with the new wallet key after a rollover.
     */
    void onKeyRollover(WalletDekEncryptedData encryptedPin);
}
