package com.sylatix.mpsdk.componentinterface;

/**
 * A transaction credential (single use key) of a card; the keys are encrypted with the local data
 * encryption key.
 */
public interface SingleUseKey {

    String getId();

    byte[] getInfo();

    byte[] getSukContactlessUmd();

    byte[] getSukRemotePaymentUmd();

    byte[] getSessionKeyContactlessMd();

    byte[] getSessionKeyRemotePaymentMd();

    byte[] getSessionKeyContactlessUmd();

    byte[] getSessionKeyRemotePaymentUmd();

    byte[] getIdn();

    int getAtc();

    byte[] getHash();

    void setStatus(int status);

    String getTimestamp();

    /**
     * Clears the key material.
     */
    void wipe();
}
