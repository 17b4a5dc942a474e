/*
 * Holds one record's number, SFI and value, taken once from another Records instance and then
 * returned as they are, in a class that implements Serializable.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records;

import java.io.Serializable;

public class SdkCoreRecordsImpl implements Records, Serializable {

	private static final long serialVersionUID = -5828579143231914995L;

	private byte recordNumber;

	private byte sfi;

	private byte[] recordValue;

	public SdkCoreRecordsImpl(Records record) {
		this.recordNumber = record.getRecordNumber();
		this.sfi = record.getSfi();
		// No copy is made here. The array reference from the source is stored, and getRecordValue
		// returns that same array.
		this.recordValue = record.getRecordValue();
	}

	/**
	 * @return the recordNumber
	 */
	@Override
	public byte getRecordNumber() {
		return this.recordNumber;
	}

	/**
	 * @return the sfi
	 */
	@Override
	public byte getSfi() {
		return this.sfi;
	}

	/**
	 * @return the recordValue
	 */
	@Override
	public byte[] getRecordValue() {
		return this.recordValue;
	}

}
