package com.sylatix.mchipengine.walletinterface.walletdatatypes;

/**
 * Result of a QR payment: the payload to show as a QR code and the transaction id.
 */
public interface QrcOutputData {

    byte[] getQrcBuffer();

    byte[] getTransactionId();
}
