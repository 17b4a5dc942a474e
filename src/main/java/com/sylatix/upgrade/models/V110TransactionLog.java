/*
 * Immutable record of one logged transaction. It holds the card id, the timestamp, ATC and date as
 * strings, and the transaction id and raw log as byte arrays.
 */
package com.sylatix.upgrade.models;

public class V110TransactionLog {
    private final String cardId;
    private final String transactionTimestamp;
    private final String transactionAtc;
    private final String transactionDate;
    private final byte[] transactionId;
    private final byte[] transactionLog;

    /**
     * Nothing is parsed or validated here. Strings keep whatever format the caller used, and the
     * two arrays are shared with the caller by reference.
     */
    public V110TransactionLog(final String cardId,
                              final String transactionTimestamp,
                              final String transactionAtc,
                              final String transactionDate,
                              final byte[] transactionId,
                              final byte[] transactionLog) {
        this.cardId               = cardId;
        this.transactionTimestamp = transactionTimestamp;
        this.transactionAtc       = transactionAtc;
        this.transactionDate      = transactionDate;
        this.transactionId        = transactionId;
        this.transactionLog       = transactionLog;
    }

    public String getCardId() {
        return cardId;
    }

    public String getTransactionTimestamp() {
        return transactionTimestamp;
    }

    public String getTransactionAtc() {
        return transactionAtc;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public byte[] getTransactionId() {
        return transactionId;
    }

    /**
     * Returns the raw log bytes exactly as stored. Any decoding is left to the caller.
     */
    public byte[] getTransactionLog() {
        return transactionLog;
    }

}
