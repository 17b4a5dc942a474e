package com.sylatix.mchipengine.apduprocessing;

import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.utils.WipeUtils;
import com.sylatix.mchipengine.utils.Wipeable;

import java.util.Arrays;

/**
 * A short ISO 7816-4 command APDU: the header CLA INS P1 P2, then either nothing (case 1), Le
 * (case 2), Lc and the data (case 3) or Lc, the data and Le (case 4). Subclasses read their own
 * fields from the data in parse(), which the constructor runs once the APDU is split.
 */
public abstract class CommandApdu implements Wipeable {

    private final byte mCla;
    private final byte mIns;
    private final byte mP1;
    private final byte mP2;
    private final int mLc;
    private final byte[] mDataC;
    private final boolean mIsLePresent;
    private final byte mLe;

    /**
     * @param apduBytes the command as received from the terminal.
     * @throws MChipContactlessTransactionIncidentException WRONG_LENGTH when the bytes are not a
     *         short command APDU, or the reason parse() gives.
     */
    protected CommandApdu(byte[] apduBytes) throws MChipContactlessTransactionIncidentException {
        if (apduBytes == null || apduBytes.length < Iso7816.HEADER_LENGTH) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_LENGTH);
        }
        mCla = apduBytes[Iso7816.CLA_OFFSET];
        mIns = apduBytes[Iso7816.INS_OFFSET];
        mP1 = apduBytes[Iso7816.P1_OFFSET];
        mP2 = apduBytes[Iso7816.P2_OFFSET];

        int length = apduBytes.length;
        int lc = length > Iso7816.LC_OFFSET ? apduBytes[Iso7816.LC_OFFSET] & 0xFF : 0;
        if (length <= Iso7816.HEADER_LENGTH + 1) {
            // Case 1, or case 2 where the byte after the header is Le
            mLc = 0;
            mDataC = new byte[0];
            mIsLePresent = length == Iso7816.HEADER_LENGTH + 1;
            mLe = mIsLePresent ? apduBytes[Iso7816.LC_OFFSET] : 0;
        } else if (length == Iso7816.DATA_OFFSET + lc || length == Iso7816.DATA_OFFSET + lc + 1) {
            mLc = lc;
            mDataC = Arrays.copyOfRange(apduBytes, Iso7816.DATA_OFFSET, Iso7816.DATA_OFFSET + lc);
            mIsLePresent = length == Iso7816.DATA_OFFSET + lc + 1;
            mLe = mIsLePresent ? apduBytes[length - 1] : 0;
        } else {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_LENGTH);
        }
        parse();
    }

    /**
     * Reads the command's own fields from the data.
     */
    protected abstract void parse() throws MChipContactlessTransactionIncidentException;

    public byte getCla() {
        return mCla;
    }

    public byte getIns() {
        return mIns;
    }

    public byte getP1() {
        return mP1;
    }

    public byte getP2() {
        return mP2;
    }

    /**
     * Length of the data, 0 when the command carries none.
     */
    public int getLc() {
        return mLc;
    }

    /**
     * The command data, empty when the command carries none.
     */
    public byte[] getDataC() {
        return mDataC;
    }

    public boolean isLePresent() {
        return mIsLePresent;
    }

    public byte getLe() {
        return mLe;
    }

    @Override
    public void wipe() {
        WipeUtils.wipe(mDataC);
    }
}
