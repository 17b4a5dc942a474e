package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.CommandApdu;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The <tt>COMPUTE CRYPTOGRAPHIC CHECKSUM</tt> command of the magstripe mode: its data is the
 * values of the UDOL.
 */
public class ComputeCryptographicChecksumCommandApdu extends CommandApdu {

    private MChipByteArray mUdolRelatedData;

    public ComputeCryptographicChecksumCommandApdu(byte[] apduBytes) throws MChipContactlessTransactionIncidentException {
        super(apduBytes);
    }

    @Override
    protected void parse() {
        mUdolRelatedData = MChipByteArray.of(getDataC());
    }

    /**
     * The UDOL values, one after the other in UDOL order.
     */
    public MChipByteArray getUdolRelatedData() {
        return mUdolRelatedData;
    }

    @Override
    public void wipe() {
        super.wipe();
        mUdolRelatedData.wipe();
    }
}
