package com.sylatix.mchipengine.emvtags.models.output;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.Wipeable;

/**
 * Implementation of an CID object per EMV specifications.
 */
public class CryptogramInformationData extends EmvOutputTagModelBase<Byte> implements Wipeable {
    /**
     * 9F27 is the EMV tag for Cryptogram Information Data.
     */
    private static final MChipByteArray CRYPTOGRAM_INFORMATION_DATA_CID_TAG = MChipByteArray.of(new byte[]{
            (byte) 0x9F, (byte) 0x27
    });

    /**
     * Constructor that initializes the CID's value to 0 as defined
     * by the EMV specification.
     */
    public CryptogramInformationData() {
        // Zero is also the AAC value, so a new CID reads as AAC until it is set to something else.
        mValue = 0;
        mLogger.d("CID initialize %02X", mValue);
    }

    @Override
    public MChipByteArray getValue() {
        return MChipByteArray.of(mValue.byteValue());
    }

    /**
     * Return current CID as a TLV.
     *
     * @return {@link TlvObject} that contains the 9F27, the EMV tag for this CID,
     * and its current value as defined by mValue.
     * @throws InvalidInputException  if mValue is null.
     * @throws InvalidLengthException if tag length does not match TLV's specifications.
     * @throws InvalidTagException    if tag is null.
     */
    public TlvObject toTlv() throws InvalidInputException, InvalidLengthException, InvalidTagException {
        return new TlvObject(CRYPTOGRAM_INFORMATION_DATA_CID_TAG, MChipByteArray.of(mValue.byteValue()));
    }

    /**
     * 35. If an online decision is required, the Kernel always returns a first GENERATE AC
     * response containing an ARQC.
     */
    public void indicateOnlineDecisionSoArqcReturned() {
        // The cryptogram type sits in the top two bits: 0x80 is ARQC and 0x00 is AAC. The whole
        // byte is overwritten, so any other bits are dropped.
        mValue = (byte) 0x80;
        mLogger.d("CID indicateOnlineDecisionSoArqcReturned, new cid=%02X", mValue);
    }

    /**
     * 43. If “Decline” was returned, the Kernel sets CID to AAC.
     */
    public void indicateDeclineSoAacReturned() {
        mValue = (byte) 0x00;
        mLogger.d("CID indicateDeclineSoAacReturned, new cid=%02X", mValue);
    }

    @Override
    public void wipe() {
        // After a wipe the CID holds 0, which reads the same as an AAC.
        mValue = 0;
    }
}
