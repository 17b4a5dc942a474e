package com.sylatix.mpsdk.componentinterface.database;

/**
 * A payment made with a card.
 */
public interface TransactionLog {

    String getCardId();

    byte[] getUnpredictableNumber();

    /**
     * Milliseconds since the epoch.
     */
    long getDate();

    long getAmount();

    int getCurrencyCode();

    byte getCryptogramFormat();

    byte[] getTransactionId();
}
