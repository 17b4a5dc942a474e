package com.sylatix.upgrade.models.twotwo;

/**
 * Plain holder with no validation; unset fields read as null. The old log id is kept but never
 * read back, since the new table numbers its rows itself.
 */
public class TransactionLogsTableData {

    private String cardId;
    private String transactionLogId;
    private String transactionId;
    private String timestamp;
    private byte[] transactionData;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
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

    public byte[] getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(byte[] transactionData) {
        this.transactionData = transactionData;
    }

}
