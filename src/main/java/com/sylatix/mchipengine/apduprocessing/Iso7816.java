package com.sylatix.mchipengine.apduprocessing;

/**
 * Offsets of the header bytes of an ISO 7816-4 command APDU: CLA INS P1 P2, then Lc (or Le).
 */
public final class Iso7816 {

    public static final int CLA_OFFSET = 0;
    public static final int INS_OFFSET = 1;
    public static final int P1_OFFSET = 2;
    public static final int P2_OFFSET = 3;
    public static final int LC_OFFSET = 4;
    public static final int DATA_OFFSET = 5;
    public static final int HEADER_LENGTH = 4;

    private Iso7816() {
    }
}
