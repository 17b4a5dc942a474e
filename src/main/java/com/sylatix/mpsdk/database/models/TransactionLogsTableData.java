/*
 * Holds one transaction logs row as plain fields. The log itself is kept as encrypted bytes beside
 * its metadata and a checksum. TamperState is the result of checking such checksums.
 */
package com.sylatix.mpsdk.database.models;

/**
 * One row of the transaction logs table. The arrays are stored and returned by reference.
 */
public class TransactionLogsTableData {

    private String cardId;
    /**
     * Row id of the log; getTransactionLogIdsForCardId lists ids of this kind as ints.
     */
    private String transactionLogId;
    /**
     * Transaction id given by the caller, distinct from the row id, and the key for wiping a
     * single log.
     */
    private String transactionId;
    /**
     * Kept as a string, as the caller passes it to saveTransactionLogForCardId.
     */
    private String timestamp;
    /**
     * Version of the log format, stored so the transaction data can be read in the matching way.
     */
    private String logVersion;
    private byte[] transactionData;
    /**
     * Checksum of the row, compared against the stored values to detect tampering.
     */
    private byte[] checksum;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getTransactionLogId() {
        return transactionLogId;
    }

    public void setTransactionLogId(String transactionLogId) {
        this.transactionLogId = transactionLogId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getLogVersion() {
        return logVersion;
    }

    public void setLogVersion(String logVersion) {
        this.logVersion = logVersion;
    }

    /**
     * The log as stored, encrypted for storage.
     */
    public byte[] getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(byte[] transactionData) {
        this.transactionData = transactionData;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }
}
