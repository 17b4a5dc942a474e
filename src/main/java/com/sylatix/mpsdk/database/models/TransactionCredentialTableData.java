package com.sylatix.mpsdk.database.models;

/**
 * One row of the transaction credential table. The cardId field ties the credential to a card, and
 * transactionCredentialId names the credential itself. Nothing is validated: strings and arrays
 * default to null, and the int fields default to 0 until set.
 */
public class TransactionCredentialTableData {

    private String cardId;
    private byte[] serializedTransactionCredential;
    private String transactionCredentialId;
    private int transactionCredentialStatus;
    private int atc;
    private String timeStamp;
    private byte[] checksum;
    private String credentialVersion;

    /**
     * Obtain card identifier
     *
     * @return card identifier
     */
    public String getCardId() {
        return cardId;
    }

    /**
     * Set card identifier
     *
     * @param cardId card identifier
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Obtain serialized transaction credential
     *
     * @return serialized transaction credential
     */
    public byte[] getSerializedTransactionCredential() {
        // Returns the stored serialized bytes themselves. Zeroing or editing them changes this
        // row.
        return serializedTransactionCredential;
    }

    /**
     * Set serialized transaction credential
     *
     * @param serializedTransactionCredential serialized transaction credential
     */
    public void setSerializedTransactionCredential(byte[] serializedTransactionCredential) {
        // Keeps the caller's array, not a copy.
        this.serializedTransactionCredential = serializedTransactionCredential;
    }

    /**
     * Obtain transaction credential identifier
     *
     * @return transaction credential identifier
     */
    public String getTransactionCredentialId() {
        return transactionCredentialId;
    }

    /**
     * Set transaction credential identifier
     *
     * @param transactionCredentialId transaction credential identifier
     */
    public void setTransactionCredentialId(String transactionCredentialId) {
        this.transactionCredentialId = transactionCredentialId;
    }

    /**
     * Obtain transaction credential status
     *
     * @return transaction credential status
     */
    public int getTransactionCredentialStatus() {
        // Plain int, with no check that it holds a known status value.
        return transactionCredentialStatus;
    }

    /**
     * Set transaction credential status
     *
     * @param transactionCredentialStatus transaction credential status
     */
    public void setTransactionCredentialStatus(int transactionCredentialStatus) {
        this.transactionCredentialStatus = transactionCredentialStatus;
    }

    /**
     * Obtain atc
     *
     * @return atc
     */
    public int getAtc() {
        // Defaults to 0 until setAtc is called.
        return atc;
    }

    /**
     * Set atc
     *
     * @param atc atc
     */
    public void setAtc(int atc) {
        this.atc = atc;
    }

    /**
     * Obtain time stamp
     *
     * @return time stamp string
     */
    public String getTimeStamp() {
        // Kept as text with no format enforced, so parsing it is left to the caller.
        return timeStamp;
    }

    /**
     * Set time stamp
     *
     * @param timeStamp time stamp string
     */
    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Obtain checksum
     *
     * @return checksum bytes
     */
    public byte[] getChecksum() {
        return checksum;
    }

    /**
     * Set checksum
     *
     * @param checksum checksum in bytes
     */
    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

    /**
     * Obtain credential version
     *
     * @return credential version
     */
    public String getCredentialVersion() {
        return credentialVersion;
    }

    /**
     * Set credential version
     *
     * @param credentialVersion credential version
     */
    public void setCredentialVersion(String credentialVersion) {
        this.credentialVersion = credentialVersion;
    }
}
