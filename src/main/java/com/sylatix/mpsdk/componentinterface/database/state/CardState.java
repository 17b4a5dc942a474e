package com.sylatix.mpsdk.componentinterface.database.state;

/**
 * State of a card; the value is what the database holds.
 */
public enum CardState {
    NOT_ACTIVATED(0),
    ACTIVATED(1),
    SUSPENDED(2),
    UNKNOWN(-1);

    private final int mValue;

    CardState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * UNKNOWN for a value no state has.
     */
    public static CardState fromValue(int value) {
        for (CardState state : values()) {
            if (state.mValue == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
