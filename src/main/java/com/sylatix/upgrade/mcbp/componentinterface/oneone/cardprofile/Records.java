package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

/**
 * One record of the card file system, as returned to READ RECORD.
 */
public interface Records {

	byte getRecordNumber();

	byte getSfi();

	byte[] getRecordValue();

}
