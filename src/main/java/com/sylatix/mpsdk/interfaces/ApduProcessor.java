package com.sylatix.mpsdk.interfaces;

/**
 * Entry point for the APDUs of a contactless (HCE) transaction.
 */
public interface ApduProcessor {

    byte[] processApdu(byte[] apdu);

    /**
     * The terminal link was lost.
     */
    void processOnDeactivated();
}
