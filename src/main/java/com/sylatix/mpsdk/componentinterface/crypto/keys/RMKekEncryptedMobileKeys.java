package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * A mobile key set (DEK, MAC key, transport key) with each key encrypted under the RM-KEK.
 */
public interface RMKekEncryptedMobileKeys {

    String getKeySetId();

    RMKekEncryptedData getEncryptedDek();

    RMKekEncryptedData getEncryptedMacKey();

    RMKekEncryptedData getEncryptedTransportKey();
}
