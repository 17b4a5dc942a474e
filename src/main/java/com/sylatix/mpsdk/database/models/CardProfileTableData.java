package com.sylatix.mpsdk.database.models;

/**
 * One row of the card profile table, held as plain fields with no validation. Until the setters
 * run, every field is null and the state is 0.
 */
public class CardProfileTableData {

    /**
     * String identifying the card
     */
    private String cardId;

    /**
     * Serialized card profile
     */
    private byte[] cardProfileData;

    /**
     * State of the card
     */
    private int cardState;

    /**
     * Version of the profile
     */
    private String cardProfileVersion;

    /**
     * Checksum for the card profile data
     */
    private byte[] checksum;

    /**
     * Get card id
     *
     * @return card id
     */
    public String getCardId() {
        return cardId;
    }

    /**
     * Set card id
     *
     * @param cardId card id
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Get card profile data
     *
     * @return card profile data
     */
    public byte[] getCardProfileData() {
        // Returns the stored array itself, so changes made by the caller, such as zeroing it, also
        // change this row.
        return cardProfileData;
    }

    /**
     * Set card profile data
     *
     * @param cardProfileData card profile data
     */
    public void setCardProfileData(byte[] cardProfileData) {
        // Keeps the caller's array rather than a copy. Later changes by the caller show through
        // here.
        this.cardProfileData = cardProfileData;
    }

    /**
     * Retrieve the card state
     *
     * @return card state
     */
    public int getCardState() {
        return cardState;
    }

    /**
     * Set card state
     *
     * @param cardState card state
     */
    public void setCardState(int cardState) {
        this.cardState = cardState;
    }

    /**
     * Retrieve the card profile version
     *
     * @return card profile version
     */
    public String getCardProfileVersion() {
        return cardProfileVersion;
    }

    /**
     * Set the card profile version
     *
     * @param cardProfileVersion card profile version
     */
    public void setCardProfileVersion(String cardProfileVersion) {
        this.cardProfileVersion = cardProfileVersion;
    }

    /**
     * Retrieve the checksum of the entire card profile data
     *
     * @return checksum
     */
    public byte[] getChecksum() {
        return checksum;
    }

    /**
     * Set the checksum of the card profile data
     *
     * @param checksum checksum
     */
    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

}
