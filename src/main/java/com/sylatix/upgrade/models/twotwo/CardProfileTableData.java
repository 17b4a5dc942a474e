/*
 * Holds one card profile record as plain fields, each with its own getter and setter. Nothing is
 * validated or derived, so strings and arrays read null until set and then return exactly what was
 * last set.
 */
package com.sylatix.upgrade.models.twotwo;

public class CardProfileTableData {

    private String cardId;
    private byte[] cardProfileData;
    private String cardState;
    private String cardProfileVersion;
    private byte[] checksum;


    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public byte[] getCardProfileData() {
        return cardProfileData;
    }

    public void setCardProfileData(byte[] cardProfileData) {
        // Keeps the caller's array itself rather than a copy, so later edits by the caller show
        // through here.
        this.cardProfileData = cardProfileData;
    }

    public String getCardState() {
        return cardState;
    }

    public void setCardState(String cardState) {
        this.cardState = cardState;
    }

    public String getCardProfileVersion() { return cardProfileVersion; }

    public void setCardProfileVersion(String cardProfileVersion) { this.cardProfileVersion = cardProfileVersion; }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

}
