package com.sylatix.mchipengine.walletinterface.walletprofile;

/**
 * A record of the contactless profile, returned by READ RECORD: the record template (tag 70)
 * stored under its short file identifier and record number.
 */
public interface Record {

    byte getSfi();

    byte getRecordNumber();

    byte[] getRecordValue();
}
