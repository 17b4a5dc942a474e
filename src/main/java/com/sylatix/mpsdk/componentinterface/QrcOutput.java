package com.sylatix.mpsdk.componentinterface;

/**
 * Payload of a QR code payment.
 */
public interface QrcOutput {

    byte[] getQrcBuffer();

    byte[] getTransactionId();
}
