/*
 * Carries one row from the old table to the migration code. Each field is final and set once, and
 * the profile bytes are stored and returned by reference, not copied.
 */
package com.sylatix.upgrade.models;

/**
 * One row of the old card_profiles_list table with its profile bytes in clear.
 */
public class V105CardProfileData {
    private final String cardId;
    private final byte[] cardValue;
    private final long profileState;
    private final long pinState;

    public V105CardProfileData(String cardId, byte[] cardValue, long profileState, long pinState) {
        this.cardId = cardId;
        this.cardValue = cardValue;
        this.profileState = profileState;
        this.pinState = pinState;
    }

    public String getCardId() {
        return cardId;
    }

    public byte[] getCardValue() {
        return cardValue;
    }

    public long getProfileState() {
        return profileState;
    }

    public long getPinState() {
        return pinState;
    }
}
