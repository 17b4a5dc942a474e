package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.CommandApdu;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;

/**
 * The <tt>READ RECORD</tt> command: P1 is the record number, P2 the SFI in its five high bits.
 */
public class ReadRecordCommandApdu extends CommandApdu {

    public ReadRecordCommandApdu(byte[] apduBytes) throws MChipContactlessTransactionIncidentException {
        super(apduBytes);
    }

    @Override
    protected void parse() {
        // Everything is in the header
    }

    public byte getSfiNumber() {
        return (byte) ((getP2() & 0xFF) >>> 3);
    }

    public byte getRecordNumber() {
        return getP1();
    }
}
