package com.sylatix.mpsdk.card.profile.sdk;

import flexjson.JSON;

/**
 * Stored form of a card record; byte values as hex.
 */
public class CardRecordsJson {

    @JSON(name = "recordNumber")
    public int recordNumber;
    @JSON(name = "sfi")
    public String sfi;
    @JSON(name = "recordValue")
    public String recordValue;
}
