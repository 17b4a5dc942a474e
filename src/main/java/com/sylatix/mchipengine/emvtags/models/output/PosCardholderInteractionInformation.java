package com.sylatix.mchipengine.emvtags.models.output;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.WipeUtils;
import com.sylatix.mchipengine.utils.Wipeable;

/**
 * DF4B - POS Cardholder Interaction Information.
 * Holds the POSCII. One bit of this data is set per interaction for the POS.
 */
public class PosCardholderInteractionInformation extends EmvOutputTagModelBase<MChipByteArray> implements Wipeable {

    /**
     * DF4B is the tag written by toTlv().
     */
    private final static MChipByteArray POSCII_TAG = MChipByteArray.of(
            new byte[] {(byte) 0xdf, (byte) 0x4b}
    );

    /**
     * Constructor that initializes the POSCII's value to 3 byte array, with all values at 0
     * as defined by the EMV specification.
     */
    public PosCardholderInteractionInformation() {
        // The POSCII is 3 bytes, indexes 0 to 2, all zero at the start. Flags are only ever set
        // with OR, so they add up and none is cleared before wipe().
        mValue = MChipByteArray.get(3);
        mLogger.d("POSCII initialize %s", mValue.toBinaryString());
    }

    @Override
    public MChipByteArray getValue() throws InvalidInputException, InvalidLengthException, InvalidTagException {
        // This returns the live array, not a copy, so a caller that changes it changes the POSCII.
        return mValue;
    }

    /**
     * OR only sets bits. Setting the same flag twice has no further effect, and other flags in the
     * byte are kept.
     */
    private void orByte(int index, byte value) {
        byte res = (byte) (value | mValue.getByte(index));
        mValue.setByte(index, res);
    }


    /**
     * sA4.7.3 Data Collected During Authentication
     * 2. Indicating Offline PIN Verification Successful
     * b. Set Byte 2 Bit 5 of the POSCII is 1, if the terminal supports CVM and the result of
     * the CVM is “Offline PIN Verification Successful”
     */
    public void indicateOfflinePinVerificationSuccessful() {
        // 0x10 is bit 5, counting from 1. Flags in byte index 1 combine: with consent and CDCVM
        // required also set, the byte reads 0x13.
        orByte(1, (byte) 0x10);
        mLogger.d("POSCII indicateOfflinePinVerificationSuccessful, new poscii=%s", mValue.toBinaryString());
    }

    /**
     * sE3.7.2.1 Indicating Conflicting Context for Consumer
     * If conflicting context is found when kernel cannot satisfy all contexts within AID,
     * sets bit 4 of byte 2 of the POSCII to 1.
     */
    public final void indicateContextIsConflicting() {
        orByte(1, (byte) 0x08);
        mLogger.d("POSCII indicateContextIsConflicting, new poscii=%s", mValue.toBinaryString());
    }

    /**
     * sE3.7.2.3 CDCVM Required
     * If the kernel determines CDCVM is required, the kernel sets bit 1 of byte 2 of the POS
     * Cardholder Interaction Information (POSCII) to 1.
     */
    public final void indicateCdCvmRequired() {
        orByte(1, (byte) 0x01);
        mLogger.d("POSCII indicateCdCvmRequired, new poscii=%s", mValue.toBinaryString());
    }

    /**
     * sE3.7.2.5 Cardholder Consent Required
     * If the kernel determines Cardholder Consent is required, the kernel sets bit 2 of byte 2
     * of the POSCII to 1.
     */
    public final void indicateConsentRequired() {
        orByte(1, (byte) 0x02);
        mLogger.d("POSCII indicateConsentRequired, new poscii=%s", mValue.toBinaryString());
    }

    /**
     * sE3.10.1.3 Kernel Ends Processing after Too Many L1 Resets
     * If too many L1 resets occurred, the kernel sets the “Try Again” forced online/decline
     * indicator in bit 1 of POSCII byte 3.
     */
    public final void indicateTryAgainForcedAssessment() {
        // This is the third byte, index 2. The other indicate methods only touch index 1.
        orByte(2, (byte) 0x01);
        mLogger.d("POSCII indicateTryAgainForcedAssessment, new poscii=%s", mValue.toBinaryString());
    }

    @Override
    public void wipe() {
        WipeUtils.wipe(mValue);
    }

    /**
     * Return current POSCII as a TLV.
     *
     * @return {@link TlvObject} that contains the DF4B, the EMV tag for this POSCII,
     * and its current value as defined by mValue.
     * @throws InvalidInputException  if mValue is null.
     * @throws InvalidLengthException if tag length does not match TLV's specifications.
     * @throws InvalidTagException    if tag is null.
     */
    public TlvObject toTlv() throws InvalidInputException, InvalidLengthException, InvalidTagException {
        return new TlvObject(POSCII_TAG, MChipByteArray.of(mValue));
    }
}
