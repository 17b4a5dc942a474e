package com.sylatix.mchipengine.walletinterface.walletdatatypes;

/**
 * Input of a QR payment given by the wallet. Every field is optional.
 */
public interface QrcInputData {

    byte[] getAmount();

    byte[] getCurrencyCode();

    byte[] getCountryCode();

    byte[] getTransactionDate();

    Long getEpochTimeInSeconds();
}
