/*
 * Assembles one byte stream of TLV-encoded, cryptogram-related elements from the values gathered
 * for a transaction. The constructor only stores its seventeen inputs. build() then encodes each
 * one to TLV bytes, adds them to a list in a fixed order and joins them through
 * ByteUtils.mergeAndDeepCopy. Values already held as TlvObject go in as they are. The cryptogram,
 * PAN and PAN sequence number are wrapped here with the tag constants, and issuer application
 * data, ATC and CID encode themselves through toTlv(). The CVM results element is not passed in;
 * build() picks it from the CDCVM outcome.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.cryptogram.CryptogramGenerationException;
import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.emvtags.models.output.CryptogramInformationData;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.ArrayList;
import java.util.List;

public class De55Cryptogram {

    /**
     * Tag bytes for the raw values that build() wraps itself; every other element arrives already
     * tagged or encodes itself.
     */
    public static final MChipByteArray APPLICATION_CRYPTOGRAM_AC_TAG = MChipByteArray.of(new byte[]{(byte) 0x9F, 0x26});
    public static final MChipByteArray CVM_RESULTS_TAG = MChipByteArray.of(new byte[]{(byte) 0x9F, 0x34});
    public static final MChipByteArray APPLICATION_PAN_TAG = MChipByteArray.of(new byte[]{0x5A});
    public static final MChipByteArray APPLICATION_PAN_SEQUENCE_NUMBER_TAG = MChipByteArray.of(new byte[]{(byte) 0x5F, (byte) 0x34});

    /**
     * Only the constructor assigns these fields, so an instance keeps the same inputs for every
     * call to build().
     */
    private MChipByteArray mApplicationCryptogram;
    private IssuerApplicationData mIssuerApplicationData;
    private ApplicationTransactionCounter mApplicationTransactionCounter;
    private TlvObject mTerminalVerificationResults;
    private CryptogramInformationData mCryptogramInformationData;
    private CdCvmResult mCdCvmResult;
    private TlvObject mUnpredictableNumber;
    private TlvObject mAuthorizedAmount;
    private TlvObject mAmountOther;
    private TlvObject mTransactionCurrencyCode;
    private TlvObject mTransactionDate;
    private TlvObject mTransactionType;
    private MChipByteArray mApplicationPan;
    private MChipByteArray mApplicationPanSequenceNumber;
    private TlvObject mApplicationExpirationDate;
    private TlvObject mTerminalCountryCode;
    private TlvObject mApplicationInterchangeProfile;

    /**
     * Stores references only. A null for a value that build() calls a method on, such as
     * issuerApplicationData or terminalVerificationResults, fails only when build() runs, with a
     * NullPointerException.
     */
    public De55Cryptogram(MChipByteArray applicationCryptogram,
                          IssuerApplicationData issuerApplicationData,
                          ApplicationTransactionCounter applicationTransactionCounter,
                          TlvObject terminalVerificationResults,
                          CryptogramInformationData cryptogramInformationData,
                          CdCvmResult cdCvmResult,
                          TlvObject unpredictableNumber,
                          TlvObject authorizedAmount,
                          TlvObject amountOther,
                          TlvObject transactionCurrencyCode,
                          TlvObject transactionDate,
                          TlvObject transactionType,
                          MChipByteArray applicationPan,
                          MChipByteArray applicationPanSequenceNumber,
                          TlvObject applicationExpirationDate,
                          TlvObject terminalCountryCode,
                          TlvObject applicationInterchangeProfile) {
        this.mApplicationCryptogram = applicationCryptogram;
        this.mIssuerApplicationData = issuerApplicationData;
        this.mApplicationTransactionCounter = applicationTransactionCounter;
        this.mTerminalVerificationResults = terminalVerificationResults;
        this.mCryptogramInformationData = cryptogramInformationData;
        this.mCdCvmResult = cdCvmResult;
        this.mUnpredictableNumber = unpredictableNumber;
        this.mAuthorizedAmount = authorizedAmount;
        this.mAmountOther = amountOther;
        this.mTransactionCurrencyCode = transactionCurrencyCode;
        this.mTransactionDate = transactionDate;
        this.mTransactionType = transactionType;
        this.mApplicationPan = applicationPan;
        this.mApplicationPanSequenceNumber = applicationPanSequenceNumber;
        this.mApplicationExpirationDate = applicationExpirationDate;
        this.mTerminalCountryCode = terminalCountryCode;
        this.mApplicationInterchangeProfile = applicationInterchangeProfile;
    }

    /**
     * Method to gather all the cryptogram related tags and merge them into one byte stream
     *
     * @return the merged TLV encoded tags
     */
    public MChipByteArray build() throws CryptogramGenerationException, InvalidInputException, InvalidLengthException, InvalidTagException {

        // Each element is encoded into its own piece first. The order of the add calls is the
        // order of the output bytes, so moving one changes the layout of the result.
        List<MChipByteArray> mChipByteArrayList = new ArrayList<>();

        // The cryptogram is a raw value, so it gets its tag here; the next three objects produce
        // their own TLV through toTlv().
        mChipByteArrayList.add(new TlvObject(APPLICATION_CRYPTOGRAM_AC_TAG, mApplicationCryptogram).getBytes());
        mChipByteArrayList.add(mIssuerApplicationData.toTlv().getBytes());
        mChipByteArrayList.add(mApplicationTransactionCounter.toTlv().getBytes());
        // TlvObject inputs already carry tag and length and are appended unchanged.
        mChipByteArrayList.add(mTerminalVerificationResults.getBytes());
        mChipByteArrayList.add(mCryptogramInformationData.toTlv().getBytes());

        // CVM results depend on whether CDCVM was (or was forced to be) successful
        if (mCdCvmResult == CdCvmResult.CDCVM_SUCCESSFUL || mCdCvmResult == CdCvmResult.CDCVM_FORCED_TO_SUCCESSFUL) {
            // Both CDCVM_SUCCESSFUL and CDCVM_FORCED_TO_SUCCESSFUL take this fixed value. Any
            // other result, including a null mCdCvmResult, falls to the else branch with the other
            // fixed value.
            mChipByteArrayList.add(new TlvObject(CVM_RESULTS_TAG, MChipByteArray.of("010002")).getBytes());
        } else {
            mChipByteArrayList.add(new TlvObject(CVM_RESULTS_TAG, MChipByteArray.of("3F0002")).getBytes());
        }

        mChipByteArrayList.add(mUnpredictableNumber.getBytes());
        mChipByteArrayList.add(mAuthorizedAmount.getBytes());
        mChipByteArrayList.add(mAmountOther.getBytes());
        mChipByteArrayList.add(mTransactionCurrencyCode.getBytes());
        mChipByteArrayList.add(mTransactionDate.getBytes());
        mChipByteArrayList.add(mTransactionType.getBytes());
        // PAN and PAN sequence number are raw bytes like the cryptogram, so they are wrapped with
        // their tag constants at this point in the sequence.
        mChipByteArrayList.add(new TlvObject(APPLICATION_PAN_TAG, mApplicationPan).getBytes());
        mChipByteArrayList.add(new TlvObject(APPLICATION_PAN_SEQUENCE_NUMBER_TAG, mApplicationPanSequenceNumber).getBytes());
        mChipByteArrayList.add(mApplicationExpirationDate.getBytes());
        mChipByteArrayList.add(mTerminalCountryCode.getBytes());
        mChipByteArrayList.add(mApplicationInterchangeProfile.getBytes());

        // The returned array is built from the list above, so its content follows the order in
        // which the pieces were added.
        return ByteUtils.mergeAndDeepCopy(mChipByteArrayList);
    }
}
