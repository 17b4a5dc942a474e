package com.sylatix.mchipengine.apduprocessing.responses;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.apduprocessing.ResponseApdu;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.models.output.PosCardholderInteractionInformation;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Compute Cryptographic Checksum response, wrapped in template tag 77:
 * Tag 9F61 CVC3 Track 2, only when set
 * Tag 9F60 CVC3 Track 1, only when set
 * Tag 9F36 ATC, MANDATORY
 * POS CII, only when set
 */
public class ComputeCryptographicChecksumResponseApdu extends ResponseApdu {
    /**
     * 0xFF is 255, passed to setValue together with the built template.
     */
    private static final int MAX_LEN = 0xFF;
    private static final MChipByteArray COMPUTE_CC_RESPONSE_TAG = MChipByteArray.of((byte) 0x77);
    private static final MChipByteArray CVC3_TRACK2_TAG = MChipByteArray.of(new byte[] {(byte) 0x9F, (byte) 0x61});
    private static final MChipByteArray CVC3_TRACK1_TAG = MChipByteArray.of(new byte[] {(byte) 0x9F, (byte) 0x60});
    private static final MChipByteArray APPLICATION_TRANSACTION_COUNTER_ATC_TAG =
            MChipByteArray.of(new byte[] {(byte) 0x9F, (byte) 0x36});
    private MChipByteArray mCvc3Track2;
    private MChipByteArray mCvc3Track1;
    private MChipByteArray mAtc;
    private PosCardholderInteractionInformation mPoscii;

    /**
     * Sets the data of the Compute Cryptographic Checksum response.
     *
     * @param cvc3Track2 CVC3 Track 2
     * @param cvc3Track1 CVC3 Track 1
     * @param atc ATC
     * @param posCardholderInteractionInformation PoS Cardholder Interaction Information
     */
    public void set(MChipByteArray cvc3Track2, MChipByteArray cvc3Track1, MChipByteArray atc,
            PosCardholderInteractionInformation posCardholderInteractionInformation) {
        mCvc3Track2 = cvc3Track2;
        mCvc3Track1 = cvc3Track1;
        mAtc = atc;
        mPoscii = posCardholderInteractionInformation;
    }

    /**
     * Sets only the ATC and the PoS Cardholder Interaction Information; the CVC3 values are left unchanged.
     *
     * @param atc ATC
     * @param posCardholderInteractionInformation PoS Cardholder Interaction Information
     */
    public void set(MChipByteArray atc,
            PosCardholderInteractionInformation posCardholderInteractionInformation) {
        // CVC3 values from an earlier four-argument set call stay in the fields, so build still
        // emits them after this call.
        mAtc = atc;
        mPoscii = posCardholderInteractionInformation;
    }

    /**
     * Builds template 77 with its objects in the order they are added below. A TLV encoding error
     * is logged and rethrown as a contactless transaction error with reason UNEXPECTED_ERROR; only
     * the reason code is passed on, not the cause.
     */
    @Override
    public void build(EmvOutputTagManager emvOutputTagManager) throws MChipEngineException {
        try {
            // Optional objects are added only when they are set; the ATC is always added.
            List<TlvObject> computeCCCData = new ArrayList<>();
            if (mCvc3Track2 != null) {
                computeCCCData.add(new TlvObject(CVC3_TRACK2_TAG, mCvc3Track2));
            }
            if (mCvc3Track1 != null) {
                computeCCCData.add(new TlvObject(CVC3_TRACK1_TAG, mCvc3Track1));
            }
            // Unlike the optional objects, the ATC has no null check, so it must be set before
            // build.
            computeCCCData.add(new TlvObject(APPLICATION_TRANSACTION_COUNTER_ATC_TAG, mAtc));
            if (mPoscii != null) {
                computeCCCData.add(mPoscii.toTlv());
            }

            TlvObject responseMessageToBeSet = new TlvObject(COMPUTE_CC_RESPONSE_TAG
                    , computeCCCData);
            setValue(responseMessageToBeSet, MAX_LEN, '\u9000');
        } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
            MChipLoggerInstance.getInstance().e(e, "Cannot parse TLV Object while building CCC Response");
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.UNEXPECTED_ERROR);
        }
    }

    /**
     * Logs each field at debug level and returns only the class name, so field values reach the
     * log, never the returned string. A null field logs as empty.
     */
    @Override
    public String toString() {
        MChipLogger mChipLogger = MChipLoggerInstance.getInstance();
        final String className = this.getClass().getSimpleName();
        mChipLogger.d("%s:", className);
        mChipLogger.d("[mCvc3Track2=%s", (mCvc3Track2 == null ? "" : mCvc3Track2.toHexString()));
        mChipLogger.d("mCvc3Track1=%s", (mCvc3Track1 == null ? "" : mCvc3Track1.toHexString()));
        mChipLogger.d("mAtc=%s", (mAtc == null ? "" : mAtc.toHexString()));
        // If reading the POSCII value throws, only its line is skipped; the closing bracket is
        // still logged.
        try {
            mChipLogger.d("mPoscii=%s", (mPoscii == null ? "" : mPoscii.getValue().toBinaryString()));
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException e) {
            // There is no need for any exception handling here.
        }
        mChipLogger.d("]");
        return "ComputeCryptographicChecksumResponseApdu";
    }
}
