/*
 * Builds the Generate AC response. One of two setters stores the cryptogram data and records
 * whether CDA applies. build then assembles the data objects in a fixed order into a 77 template
 * and hands it to the ResponseApdu base through setValue. The CDA flag decides whether tag 9F4B
 * (signed dynamic data) or 9F26 (application cryptogram) is emitted, never both. toString writes
 * each field to the debug log and returns only the class name. A setter must run before build.
 */
package com.sylatix.mchipengine.apduprocessing.responses;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.apduprocessing.ResponseApdu;
import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.emvtags.models.output.CryptogramInformationData;
import com.sylatix.mchipengine.emvtags.models.output.PosCardholderInteractionInformation;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Response Message Template Format 2
 * Data Element Tag M/O/C
 * Response Message Template 77
 * Cryptogram Information Data M
 * Application Transaction Counter (ATC) M
 * Signed Dynamic Application Data 9F4B M (if CDA performed)
 * Application Cryptogram 9F26 M (if CDA not performed)
 * Issuer Application Data M
 * PoS Cardholder Interaction Information C
 */
public class GenerateACResponseApdu extends ResponseApdu {
    /**
     * 255 (0xFF), handed to setValue together with the template and the status value.
     */
    private static final int MAX_LEN = 0xFF;
    /**
     * Template 77 wraps every data object of this response.
     */
    private static final MChipByteArray GENERATE_AC_RESPONSE_TAG = MChipByteArray.of((byte) 0x77);
    private static final MChipByteArray SIGNED_DYNAMIC_APPLICATION_DATA_SDA_TAG =
            MChipByteArray.of(new byte[] {(byte) 0x9F, (byte) 0x4B});
    private static final MChipByteArray APPLICATION_CRYPTOGRAM_AC_TAG =
            MChipByteArray.of(new byte[] {(byte) 0x9F, (byte) 0x26});
    private CryptogramInformationData mCryptogramInformationData;
    private ApplicationTransactionCounter mApplicationTransactionCounter;
    private MChipByteArray mSignedDynamicApplicationData;
    private MChipByteArray mApplicationCryptogram;
    private IssuerApplicationData mIssuerApplicationData;
    private PosCardholderInteractionInformation mPosCardholderInteractionInformation;
    /**
     * Set by whichever setter ran last: true after setWithCda, false after setWithoutCda. It
     * starts false, but build without any setter fails earlier, on the null Cryptogram Information
     * Data.
     */
    private boolean isWithCda = false;

    /**
     * Set the output required data for the generate ac APDU with CDA.
     *
     * @param cryptogramInformationData          cryptogram information data
     * @param applicationTransactionCounter      atc
     * @param signedDynamicApplicationData       dynamic data
     * @param issuerApplicationData              issuer application data
     * @param posCardholderInteractionInformation poscii
     */
    public void setWithCda(CryptogramInformationData cryptogramInformationData,
                           ApplicationTransactionCounter applicationTransactionCounter,
                           MChipByteArray signedDynamicApplicationData,
                           IssuerApplicationData issuerApplicationData,
                           PosCardholderInteractionInformation posCardholderInteractionInformation) {
        isWithCda = true;
        mCryptogramInformationData = cryptogramInformationData;
        mApplicationTransactionCounter = applicationTransactionCounter;
        mSignedDynamicApplicationData = signedDynamicApplicationData;
        // Cleared so that a cryptogram left by an earlier setWithoutCda call does not appear in
        // toString. build ignores this field when isWithCda is true anyway.
        mApplicationCryptogram = null;
        mIssuerApplicationData = issuerApplicationData;
        mPosCardholderInteractionInformation = posCardholderInteractionInformation;
    }

    /**
     * Set the output required data for the generate ac APDU without CDA.
     *
     * @param cryptogramInformationData          cryptogram information data
     * @param applicationTransactionCounter      atc
     * @param applicationCryptogram              cryptogram
     * @param issuerApplicationData              issuer application data
     * @param posCardholderInteractionInformation poscii
     */
    public void setWithoutCda(CryptogramInformationData cryptogramInformationData,
                              ApplicationTransactionCounter applicationTransactionCounter,
                              MChipByteArray applicationCryptogram,
                              IssuerApplicationData issuerApplicationData,
                              PosCardholderInteractionInformation posCardholderInteractionInformation) {
        isWithCda = false;
        mCryptogramInformationData = cryptogramInformationData;
        mApplicationTransactionCounter = applicationTransactionCounter;
        // Cleared for the same reason, mirroring setWithCda.
        mSignedDynamicApplicationData = null;
        mApplicationCryptogram = applicationCryptogram;
        mIssuerApplicationData = issuerApplicationData;
        mPosCardholderInteractionInformation = posCardholderInteractionInformation;
    }

    @Override
    public void build(EmvOutputTagManager emvOutputTagManager) throws
            MChipContactlessTransactionErrorException {
        try {
            // The add order fixes the byte layout: CID, ATC, then 9F4B or 9F26, then IAD, then the
            // optional POS CII.
            List<TlvObject> generateAcData = new ArrayList<TlvObject>();
            // Precondition: a setter has run. Otherwise this field is null and toTlv throws a
            // NullPointerException, which the catch below does not handle.
            generateAcData.add(mCryptogramInformationData.toTlv());
            generateAcData.add(mApplicationTransactionCounter.toTlv());
            // Exactly one of 9F4B or 9F26 is added; with CDA, the signed data takes the
            // cryptogram's place.
            if (isWithCda) {
                generateAcData.add(new TlvObject(SIGNED_DYNAMIC_APPLICATION_DATA_SDA_TAG,
                        mSignedDynamicApplicationData));
            } else {
                generateAcData.add(new TlvObject(APPLICATION_CRYPTOGRAM_AC_TAG, mApplicationCryptogram));
            }
            generateAcData.add(mIssuerApplicationData.toTlv());
            // POS CII is conditional: a null value leaves the object out rather than emitting an
            // empty one.
            if (mPosCardholderInteractionInformation != null) {
                generateAcData.add(mPosCardholderInteractionInformation.toTlv());
            }

            // The char literal holds 0x9000, the ISO 7816 normal-completion status word value,
            // passed with the built template and MAX_LEN.
            setValue(new TlvObject(GENERATE_AC_RESPONSE_TAG, generateAcData), MAX_LEN, '\u9000');
        } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
            // Any TLV construction error (bad tag, length or input) is logged and rethrown as a
            // contactless transaction error with UNEXPECTED_ERROR, so callers see one engine
            // exception type.
            MChipLoggerInstance.getInstance().e(e, "Cannot parse TLV Object while building GenAC Response");
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.UNEXPECTED_ERROR);
        }
    }

    @Override
    public String toString() {
        MChipLogger mChipLogger = MChipLoggerInstance.getInstance();
        final String className = this.getClass().getSimpleName();
        mChipLogger.d("%s:", className);
        // Cryptogram Information Data is logged as bits and the other byte values as hex; null
        // fields log as empty strings.
        mChipLogger.d("[mCryptogramInformationData=%s", (mCryptogramInformationData == null ? ""
                : mCryptogramInformationData.getValue().toBinaryString()));
        mChipLogger.d("mApplicationTransactionCounter=%s", (mApplicationTransactionCounter == null ? ""
                : mApplicationTransactionCounter.getValue().toHexString()));
        mChipLogger.d("mSignedDynamicApplicationData=%s", (mSignedDynamicApplicationData == null ? ""
                : mSignedDynamicApplicationData.toHexString()));
        mChipLogger.d("mApplicationCryptogram=%s", (mApplicationCryptogram == null ? ""
                : mApplicationCryptogram.toHexString()));
        // If the IAD getValue throws, the POS CII line is skipped as well, but the closing bracket
        // below is still logged.
        try {
            mChipLogger.d("mIssuerApplicationData=%s", (mIssuerApplicationData == null ? ""
                    : mIssuerApplicationData.getValue().toHexString()));
            mChipLogger.d("mPoscii=%s", (mPosCardholderInteractionInformation == null ? ""
                    : mPosCardholderInteractionInformation.getValue().toBinaryString()));
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException e) {
            // There is no need for any exception handling here.
        }
        mChipLogger.d("]");
        // Only the class name is returned; the field contents reach the debug log as a side effect
        // of each call.
        return "GenerateACResponseApdu";
    }
}
