/*
 * Holds one transaction credential record tied to a card id and a credential id, carrying
 * serialized credential bytes, an int status, an int atc, a text timestamp, checksum bytes and a
 * version string. Each field has a plain getter and setter with no validation, so the record
 * returns whatever was last set.
 */
package com.sylatix.upgrade.models.twotwo;

public class TransactionCredentialTableData {

    private String cardId;
    private byte[] serializedTransactionCredential;
    private String transactionCredentialId;
    /**
     * Status is an unchecked int; on a record where it was never set it reads 0, as atc does.
     */
    private int transactionCredentialStatus;
    private int atc;
    /**
     * Kept as text; no date format is parsed or enforced.
     */
    private String timeStamp;
    private byte[] checksum;
    private String credentialVersion;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public byte[] getSerializedTransactionCredential() {
        return serializedTransactionCredential;
    }

    public void setSerializedTransactionCredential(byte[] serializedTransactionCredential) {
        // Stores the caller's array reference, so the record and caller share it.
        this.serializedTransactionCredential = serializedTransactionCredential;
    }

    public String getTransactionCredentialId() {
        return transactionCredentialId;
    }

    public void setTransactionCredentialId(String transactionCredentialId) {
        this.transactionCredentialId = transactionCredentialId;
    }

    public int getTransactionCredentialStatus() {
        return transactionCredentialStatus;
    }

    public void setTransactionCredentialStatus(int transactionCredentialStatus) {
        this.transactionCredentialStatus = transactionCredentialStatus;
    }

    public int getAtc() {
        return atc;
    }

    public void setAtc(int atc) { this.atc = atc; }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

    public String getCredentialVersion() {
        return credentialVersion;
    }

    public void setCredentialVersion(String credentialVersion) {
        this.credentialVersion = credentialVersion;
    }

}
