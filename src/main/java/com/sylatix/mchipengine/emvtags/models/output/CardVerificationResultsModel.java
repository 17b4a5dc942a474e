package com.sylatix.mchipengine.emvtags.models.output;

import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * sA4.5.8 Card Verification Results (CVR) Management
 */
public class CardVerificationResultsModel extends EmvOutputTagModelBase<MChipByteArray> {
    /**
     * The CVR is 6 bytes, indexes 0 to 5. The spec wording counts from 1, so "byte 4 bit 6" in the
     * comments below is setBit(3, 5, ...).
     */
    private final int CVR_LENGTH = 6;

    /**
     * Constructor initializing the CVR's value from a byte array.
     *
     * @param randomTransactionSelectionFactor raw byte array from which the RTSF will be retrieved.
     */
    public CardVerificationResultsModel(final MChipByteArray randomTransactionSelectionFactor) {
        // Byte index 1 starts as a copy of byte index 3 of the argument, which must be at least 4
        // bytes long. All other bytes start at zero.
        mValue = MChipByteArray.get(CVR_LENGTH);
        mValue.setByte(1, randomTransactionSelectionFactor.getByte(3));
        // The mask must come after the copy. Only the low two bits survive: a copied 0x5E becomes
        // 0x02.
        andByte(1, (byte) 0x03);
        mLogger.d("CVR initialize %s", "[" + "CardVerificationResultsModel=" + mValue + " bits=" + mValue
                .toBinaryString() + "]");
    }

    @Override
    public MChipByteArray getValue() {
        return mValue;
    }

    /**
     * A bitwise AND can only clear bits, never set them.
     */
    private void andByte(int index, byte value) {
        mValue.setByte(index, (byte) (value & mValue.getByte(index)));
    }

    /**
     * bitPosition 0 is the least significant bit, and valid positions run from 0 to 7. Setting
     * position 5 on 0x00 gives 0x20.
     */
    private void setBit(int index, int bitPosition, boolean newValue) {
        byte indexByte = mValue.getByte(index);
        byte val = (byte) (newValue ? indexByte | (1 << bitPosition) : indexByte & (~(1 << bitPosition)));
        mValue.setByte(index, val);
    }

    private boolean getBit(int index, int bitPosition) {
        return (mValue.getByte(index) & (1 << bitPosition)) != 0;
    }

    /**
     * sA4.5.X Specific for domestic transaction.
     *
     * @param isDomestic transaction is domestic or not
     */
    public final void indicateIsDomestic(boolean isDomestic) {
        // Each branch sets its own bit and clears neither. If both values are reported, byte 4
        // bits 2 and 3 are both set.
        if (isDomestic) {
            setBit(3, 1, true);
        } else {
            setBit(3, 2, true);
        }

        mLogger.d("CVR indicateIsDomestic, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * sE3.3.2 CVR Update Requirements
     * <p>
     * Set byte 1, bit 3 to 1.
     */
    private void indicateCdCvmPerformed() {
        setBit(0, 2, true);
        mLogger.d("CVR indicateCdCvmPerformed, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * 7. Set byte 4 bit 6 to 1.
     */
    private void indicateCdCvmNotPerformed() {
        setBit(3, 5, true);
        mLogger.d("CVR indicateCdCvmNotPerformed, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * sE3.3.2 CVR Update Requirements
     * 8. If result of CVM is “Offline PIN Verification Successful” then set byte 1 bit 1 to 1.
     */
    private void indicateCdCvmPerformedAndSuccess() {
        // Success also sets the "performed" bit. From zero, byte index 0 ends as 0x05.
        indicateCdCvmPerformed();
        setBit(0, 0, true);
        mLogger.d("CVR indicateCdCvmPerformedAndSuccess, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * sE3.3.2.1 CVR Update Requirements – Terminal Erroneously Considers a Failed PIN to be Successful
     * <p>
     * The Kernel sets byte 4 bit 1 to 1.
     */
    public final void indicateTerminalErroneouslyConsiderOfflinePinOk() {
        setBit(3, 0, true);
        mLogger.d("CVR indicateTerminalErroneouslyConsiderOfflinePinOk, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * 9. If AAC was returned in the first GENERATE AC and the Kernel never requests TC or
     * ARQC, the Kernel sets byte 1 bit 8 to 1.
     */
    public final void indicateAacReturnedInFirstAndAcNotRequestedInSecondGenerateAc() {
        setBit(0, 7, true);
        mLogger.d("CVR indicateAacReturnedInFirstAndAcNotRequestedInSecondGenerateAc, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * 13.If “Combined DDA/AC Generation” was returned in the first GENERATE AC, the Kernel
     * sets byte 2 bit 7 to 1.
     */
    public void indicateCombinedDdaAcGenerationReturnedInFirstGenerateAc() {
        setBit(1, 6, true);
        mLogger.d("CVR indicateCombinedDdaAcGenerationReturnedInFirstGenerateAc, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * 7. Set byte 1 bit 3 to 1
     */
    private void indicateCdCvmPerformedAndForcedToSuccessful() {
        // Unlike the successful case, this sets only the "performed" bit and leaves byte 1 bit 1
        // clear.
        setBit(0, 2, true);
        mLogger.d("CVR indicateCdCvmPerformedAndForcedToSuccessful, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * 3.b. Set byte 4 bit 5 to 1 and byte 1 bit 3 to 1
     */
    private void indicateCdCvmPerformedAndFailed() {
        setBit(0, 2, true);
        setBit(3, 4, true);
        mLogger.d("CVR indicateCdCvmPerformedAndFailed, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * sE3.8.2.3 CDCVM Blocked
     * If the result is “PIN Blocked”, the Kernel sets byte 4 bit 4 to 1.
     */
    private void indicateCdCvmTryLimitExceeded() {
        setBit(3, 3, true);
        mLogger.d("CVR indicateCdCvmTryLimitExceeded, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * Applies the given mask to the CVR with a bitwise AND, byte by byte.
     *
     * @param cvmResultMask bitmask to be applied to the CVR.
     */
    public void applyMaskAnd(MChipByteArray cvmResultMask) {
        // The loop runs over the CVR's 6 bytes. The mask needs at least 6 bytes, and any bytes
        // beyond that are ignored.
        for (int i = 0; i < mValue.getLength(); i++) {
            andByte(i, cvmResultMask.getByte(i));
        }
        mLogger.d("CVR applyMaskAnd, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * 23. If ARQC was returned in the first GENERATE AC and the Kernel never requests TC or
     * AAC, the Kernel sets byte 1 bits 8 and 6 to 1.
     */
    public void indicateArqcReturnedInFirstAndAcNotRequestedInSecondGenerateAc() {
        // Starting from zero, byte index 0 ends as 0xA0.
        setBit(0, 7, true);
        setBit(0, 5, true);
        mLogger.d("CVR indicateArqcReturnedInFirstAndAcNotRequestedInSecondGenerateAc, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * Clears byte 4 bit 1 and byte 6 bit 4.
     */
    public final void setFlagsForApproval() {
        // (byte) ~1 is 0xFE and (byte) ~(1 << 3) is 0xF7. Each AND clears one bit and keeps every
        // other bit.
        andByte(3, (byte) ~1);
        andByte(5, (byte) ~(1 << 3));

        mLogger.d("CVR setFlagsForApproval, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * 20. The Kernel sets “CVM required not satisfied in CVR” bit 4 of byte 6 to 1.
     */
    public void indicateCvmRequiredNotSatisfied() {
        setBit(5, 3, true);
        mLogger.d("CVR indicateCvmRequiredNotSatisfied, new cvr=%s", mValue.toBinaryString());
    }

    /**
     * sE3.12.3.1 Indicating QR Processing
     * <p>
     * For QR transactions, the Kernel sets byte 6 bits 1 and 2 to 1.
     */
    public void indicateQrcTransaction() {
        // Starting from zero, byte index 5 ends as 0x03.
        setBit(5, 0, true);
        setBit(5, 1, true);
        mLogger.d("CVR indicateQrcTransaction, new cvr=%s", mValue.toBinaryString());
    }

    public boolean isCombinedDdaAcGenerationReturnedInFirstGenerateAc() {
        return getBit(1, 6);
    }

    /**
     * 8. Update CVR with CD CVM results
     *
     * @param cdCvmResult CD CVM check result.
     */
    public void setCdCvmInformationForContactlessTransaction(final CdCvmResult cdCvmResult) {
        // A blocked CD CVM on contactless is reported as try limit exceeded, byte 4 bit 4.
        // setCdCvmInformation has no case for CDCVM_BLOCKED, so that is the only bit it sets. A
        // null result makes this switch throw a NullPointerException.
        switch (cdCvmResult) {
            case CDCVM_BLOCKED:
                indicateCdCvmTryLimitExceeded();
                break;
            default:
                break;
        }
        setCdCvmInformation(cdCvmResult);
    }

    /**
     * Updates the CVR with the CD CVM result for a DSRP transaction; a blocked CD CVM
     * is reported as not performed.
     *
     * @param cdCvmResult CD CVM check result.
     */
    public void setCdCvmInformationForDsrpTransaction(final CdCvmResult cdCvmResult) {
        // For DSRP, a blocked CD CVM is reported as not performed, byte 4 bit 6, instead of as try
        // limit exceeded.
        switch (cdCvmResult) {
            case CDCVM_BLOCKED:
                indicateCdCvmNotPerformed();
                break;
            default:
                break;
        }
        setCdCvmInformation(cdCvmResult);
    }

    /**
     * sE4.16.3.7 Updating CVR
     *
     * @param cdCvmResult CD CVM check result.
     */
    public void setCdCvmInformationForQrcTransaction(final CdCvmResult cdCvmResult) {
        // QR shares the DSRP rules, so a blocked CD CVM is likewise reported as not performed.
        setCdCvmInformationForDsrpTransaction(cdCvmResult);
    }

    /**
     * Utility method used to set CD CVM information into CVR.
     *
     * @param cdCvmResult CD CVM check result.
     */
    private void setCdCvmInformation(final CdCvmResult cdCvmResult) {
        // Results not listed here, including CDCVM_BLOCKED, leave the CVR unchanged.
        switch (cdCvmResult) {
            case CDCVM_FAILED:
                indicateCdCvmPerformedAndFailed();
                break;
            case CDCVM_FORCED_TO_SUCCESSFUL:
                indicateCdCvmPerformedAndForcedToSuccessful();
                break;
            case CDCVM_NOT_PERFORMED:
            case CDCVM_NOT_SUPPORTED:
                indicateCdCvmNotPerformed();
                break;
            case CDCVM_SUCCESSFUL:
                indicateCdCvmPerformedAndSuccess();
                break;
        }
    }

    @Override
    public String toString() {
        return "CardVerificationResultsModel";
    }
}
