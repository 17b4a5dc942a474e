package com.sylatix.mpsdk.componentinterface;

/**
 * Status of a transaction credential as reported to CMS-D.
 */
public interface SingleUseKeyStatus {

    /**
     * @return the name of a {@link Status}
     */
    String getStatus();

    int getAtc();

    String getTimestamp();

    /**
     * Status of a stored credential; the value is what the database holds.
     */
    enum Status {
        UNUSED_ACTIVE(0),
        UNUSED_DISCARDED(1),
        USED_FOR_CONTACTLESS(2),
        USED_FOR_DSRP(3),
        UNKNOWN(4);

        private final int mValue;

        Status(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * @throws IllegalArgumentException for a value no status has
         */
        public static Status fromValue(int value) {
            for (Status status : values()) {
                if (status.mValue == value) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Unknown transaction credential status: " + value);
        }
    }
}
