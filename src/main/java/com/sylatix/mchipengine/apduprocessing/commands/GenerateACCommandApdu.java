package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.CommandApdu;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The first <tt>GENERATE AC</tt> command: P1 is the reference control parameter (bits 8-7 the
 * cryptogram asked for: 00 AAC, 01 TC, 10 ARQC; bit 5 set when CDA is asked for), the data the
 * values of CDOL1.
 */
public class GenerateACCommandApdu extends CommandApdu {

    private static final int CRYPTOGRAM_TYPE_MASK = 0xC0;
    private static final int AAC = 0x00;
    private static final int CDA_REQUESTED = 0x10;

    private MChipByteArray mCdolRelatedData;

    public GenerateACCommandApdu(byte[] apduBytes) throws MChipContactlessTransactionIncidentException {
        super(apduBytes);
    }

    @Override
    protected void parse() {
        mCdolRelatedData = MChipByteArray.of(getDataC());
    }

    /**
     * The CDOL1 values, one after the other in CDOL1 order.
     */
    public MChipByteArray getCdolRelatedData() {
        return mCdolRelatedData;
    }

    public boolean isAacRequested() {
        return (getP1() & CRYPTOGRAM_TYPE_MASK) == AAC;
    }

    public boolean isCdaRequested() {
        return (getP1() & CDA_REQUESTED) != 0;
    }

    @Override
    public void wipe() {
        super.wipe();
        mCdolRelatedData.wipe();
    }
}
