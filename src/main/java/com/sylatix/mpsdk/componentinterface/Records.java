package com.sylatix.mpsdk.componentinterface;

/**
 * A record of a card profile, read by the terminal with READ RECORD.
 */
public interface Records {

    byte getRecordNumber();

    byte[] getSfi();

    byte[] getRecordValue();
}
