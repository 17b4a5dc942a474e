package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * A mobile key set as delivered by the registration, each key encrypted under the RGK.
 */
public interface RgkEncryptedMobileKeys {

    String getKeySetId();

    RgkEncryptedData getEncryptedDek();

    RgkEncryptedData getEncryptedMacKey();

    RgkEncryptedData getEncryptedTransportKey();
}
