/*
 * Assembles the TLV byte buffer for a QRC transaction from the card, cryptogram and terminal
 * values passed to the constructor. build() collects card-level TLVs into an outer list and
 * transaction-level TLVs into an inner list. The inner list is wrapped in template 63 and appended
 * to the outer list, which is wrapped in template 61. A format-indicator TLV (tag 85) is placed
 * before that template. Optional elements are left out when they are null or when their value
 * equals a default: all-zero bytes, or version 0010. TLV encoding exceptions are turned into
 * MChipQrcTransactionException.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.cardprofile.ExpirationDate;
import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.emvtags.models.output.CryptogramInformationData;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipQrcTransactionException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QrcBuffer {

    /**
     * The outer template that encloses every data object after the format indicator.
     */
    private static final MChipByteArray APPLICATION_TEMPLATE_TAG = MChipByteArray.of((byte) 0x61);

    private static final MChipByteArray AID_TAG = MChipByteArray.of((byte) 0x4F);
    private static final MChipByteArray PAN_TAG = MChipByteArray.of((byte) 0x5A);
    private static final MChipByteArray APPLICATION_LABEL_TAG = MChipByteArray.of((byte) 0x50);
    private static final MChipByteArray TRACK2_EQUIVALENT_DATA_TAG = MChipByteArray.of((byte) 0x57);
    private static final MChipByteArray PAYMENT_ACCOUNT_REFERENCE_TAG = MChipByteArray.of("9F24");
    private static final MChipByteArray LAST_4_DIGITS_PAN_TAG = MChipByteArray.of("9F25");
    private static final MChipByteArray TOKEN_REQUESTOR_TAG = MChipByteArray.of("9F19");
    private static final MChipByteArray FORMAT_INDICATOR_TAG = MChipByteArray.of((byte) 0x85);

    private static final MChipByteArray APPLICATION_VERSION_NUMBER_TAG = MChipByteArray.of("9F08");
    private static final MChipByteArray LANGUAGE_PREFERENCE_TAG = MChipByteArray.of("5F2D");

    /**
     * The inner template holding the transaction-level tags; it becomes the last element inside
     * template 61.
     */
    private static final MChipByteArray APPLICATION_SPECIFIC_TRANSPARENT_TEMPLATE_TAG = MChipByteArray.of((byte) 0x63);
    private static final MChipByteArray THIRD_PARTY_DATA_TAG = MChipByteArray.of("9F6E");
    private static final MChipByteArray APPLICATION_CRYPTOGRAM_TAG = MChipByteArray.of("9F26");
    private static final MChipByteArray CVM_RESULTS_TAG = MChipByteArray.of("9F34");
    private static final MChipByteArray APPLICATION_INTERCHANGE_PROFILE_TAG = MChipByteArray.of((byte) 0x82);
    private static final MChipByteArray ISSUER_COUNTRY_CODE_TAG = MChipByteArray.of("5F28");
    private static final MChipByteArray ISSUER_URL_TAG = MChipByteArray.of("5F50");

    private static final MChipByteArray APPLICATION_PAN_SEQUENCE_NUMBER_TAG = MChipByteArray.of("5F34");

    /**
     * build compares the application version against this value; an equal value means tag 9F08 is
     * left out, e.g. "0010" is omitted and "0002" is written.
     */
    private static final MChipByteArray DEFAULT_APPLICATION_VERSION_NUMBER = MChipByteArray.of("0010");
    /**
     * The value of tag 85, written ahead of template 61. It is an instance field but is never
     * reassigned.
     */
    private MChipByteArray CPV01_FORMAT_INDICATOR = MChipByteArray.of("4350563031");

    private MChipByteArray mAid;
    private MChipByteArray mApplicationLabel;
    private MChipByteArray mPrimaryAccountNumber;
    private MChipByteArray mPaymentAccountReference;
    private MChipByteArray mLast4DigitsOfPan;
    private MChipByteArray mApplicationVersionNumber;
    private MChipByteArray mLanguagePreference;
    private MChipByteArray mIssuerUrl;
    private MChipByteArray mTokenRequesterId;
    private MChipByteArray mPanSequenceNumber;
    private ExpirationDate mApplicationExpirationDate;
    private MChipByteArray mTrack2EquivalentData;
    private MChipByteArray mThirdPartyData;
    private MChipByteArray mIssuerCountryCode;
    private MChipByteArray mApplicationCryptogram;
    private IssuerApplicationData mIssuerApplicationData;
    private ApplicationTransactionCounter mApplicationTransactionCounter;

    /**
     * These TlvObject fields already carry their own tag and are added whole; build inspects only
     * their value bytes to decide whether to include them.
     */
    private TlvObject mTerminalVerificationResults;
    private CryptogramInformationData mCryptogramInformationData;
    private CdCvmResult mCdCvmResult;
    private TlvObject mUnpredictableNumber;
    private TlvObject mAmountAuthorized;
    private TlvObject mAmountOther;
    private TlvObject mTransactionCurrencyCode;
    private TlvObject mTransactionDate;
    private TlvObject mTransactionType;
    private TlvObject mTerminalCountryCode;

    private MChipByteArray mApplicationInterchangeProfile;

    /**
     * Stores every reference as given. build dereferences the application version, expiration
     * date, issuer application data, ATC, cryptogram information data, amount authorized, amount
     * other, currency code and transaction type without null checks, so these must be non-null.
     * PAR, last four digits, language, issuer URL, token requester, track 2 and terminal country
     * code may be null and are then skipped.
     */
    public QrcBuffer(MChipByteArray aid, MChipByteArray applicationLabel,
                     MChipByteArray primaryAccountNumber, MChipByteArray paymentAccountReference,
                     MChipByteArray last4DigitsOfPan, MChipByteArray applicationVersionNumber,
                     MChipByteArray languagePreference, MChipByteArray issuerUrl,
                     MChipByteArray tokenRequesterId, MChipByteArray panSequenceNumber,
                     ExpirationDate applicationExpirationDate, MChipByteArray track2EquivalentData,
                     MChipByteArray thirdPartyData, MChipByteArray issuerCountryCode,
                     MChipByteArray applicationCryptogram, IssuerApplicationData issuerApplicationData,
                     ApplicationTransactionCounter applicationTransactionCounter, TlvObject terminalVerificationResults,
                     CryptogramInformationData cryptogramInformationData, CdCvmResult cdCvmResult,
                     TlvObject unpredictableNumber, TlvObject amountAuthorized, TlvObject amountOther,
                     TlvObject transactionCurrencyCode, TlvObject transactionDate, TlvObject transactionType,
                     TlvObject terminalCountryCode, MChipByteArray applicationInterchangeProfile) {

        mAid = aid;
        mApplicationLabel = applicationLabel;
        mPrimaryAccountNumber = primaryAccountNumber;
        mPaymentAccountReference = paymentAccountReference;
        mLast4DigitsOfPan = last4DigitsOfPan;
        mApplicationVersionNumber = applicationVersionNumber;
        mLanguagePreference = languagePreference;
        mIssuerUrl = issuerUrl;
        mTokenRequesterId = tokenRequesterId;
        mPanSequenceNumber = panSequenceNumber;
        mApplicationExpirationDate = applicationExpirationDate;
        mTrack2EquivalentData = track2EquivalentData;
        mThirdPartyData = thirdPartyData;
        mIssuerCountryCode = issuerCountryCode;
        mApplicationCryptogram = applicationCryptogram;
        mIssuerApplicationData = issuerApplicationData;
        mApplicationTransactionCounter = applicationTransactionCounter;
        mTerminalVerificationResults = terminalVerificationResults;
        mCryptogramInformationData = cryptogramInformationData;
        mCdCvmResult = cdCvmResult;
        mUnpredictableNumber = unpredictableNumber;
        mAmountAuthorized = amountAuthorized;
        mAmountOther = amountOther;
        mTransactionCurrencyCode = transactionCurrencyCode;
        mTransactionDate = transactionDate;
        mTransactionType = transactionType;
        mTerminalCountryCode = terminalCountryCode;
        mApplicationInterchangeProfile = applicationInterchangeProfile;
    }

    public MChipByteArray build() throws MChipQrcTransactionException {
        try {

            // The order of additions fixes the byte order inside template 61: AID, label and PAN
            // first, then whichever optional tags are present.
            List<TlvObject> qrcBufferTags = new ArrayList<>();
            qrcBufferTags.add(new TlvObject(AID_TAG, mAid));
            qrcBufferTags.add(new TlvObject(APPLICATION_LABEL_TAG, mApplicationLabel));
            qrcBufferTags.add(new TlvObject(PAN_TAG, mPrimaryAccountNumber));
            if (mPaymentAccountReference != null) {
                qrcBufferTags.add(new TlvObject(PAYMENT_ACCOUNT_REFERENCE_TAG, mPaymentAccountReference));
            }
            if (mLast4DigitsOfPan != null) {
                qrcBufferTags.add(new TlvObject(LAST_4_DIGITS_PAN_TAG, mLast4DigitsOfPan));
            }
            // Tag 9F08 is written only when the version differs from 0010.
            if (!isDefaultValue(mApplicationVersionNumber.getBytes(), DEFAULT_APPLICATION_VERSION_NUMBER.getBytes())) {
                qrcBufferTags.add(new TlvObject(APPLICATION_VERSION_NUMBER_TAG, mApplicationVersionNumber));
            }
            if (mLanguagePreference != null) {
                qrcBufferTags.add(new TlvObject(LANGUAGE_PREFERENCE_TAG, mLanguagePreference));
            }
            if (mIssuerUrl != null) {
                qrcBufferTags.add(new TlvObject(ISSUER_URL_TAG, mIssuerUrl));
            }
            if (mTokenRequesterId != null) {
                qrcBufferTags.add(new TlvObject(TOKEN_REQUESTOR_TAG, mTokenRequesterId));
            }

            // The order of this list becomes the order of the tags inside template 63.
            List<TlvObject> qrcTransparentBufferTags = new ArrayList<>();
            qrcTransparentBufferTags.add(new TlvObject(APPLICATION_PAN_SEQUENCE_NUMBER_TAG, mPanSequenceNumber));
            // The expiration date, issuer application data, ATC and cryptogram information data
            // objects encode their own TLV through toTlv.
            qrcTransparentBufferTags.add(mApplicationExpirationDate.toTlv());
            if (mTrack2EquivalentData != null) {
                qrcTransparentBufferTags.add(new TlvObject(TRACK2_EQUIVALENT_DATA_TAG, mTrack2EquivalentData));
            }
            qrcTransparentBufferTags.add(new TlvObject(THIRD_PARTY_DATA_TAG, mThirdPartyData));
            qrcTransparentBufferTags.add(new TlvObject(ISSUER_COUNTRY_CODE_TAG, mIssuerCountryCode));
            qrcTransparentBufferTags.add(new TlvObject(APPLICATION_CRYPTOGRAM_TAG, mApplicationCryptogram));
            qrcTransparentBufferTags.add(mIssuerApplicationData.toTlv());
            qrcTransparentBufferTags.add(mApplicationTransactionCounter.toTlv());
            qrcTransparentBufferTags.add(mTerminalVerificationResults);
            qrcTransparentBufferTags.add(mCryptogramInformationData.toTlv());

            // CVM Results (EMV Tag 9F34)
            if (mCdCvmResult == CdCvmResult.CDCVM_SUCCESSFUL
                    || mCdCvmResult == CdCvmResult.CDCVM_FORCED_TO_SUCCESSFUL) {
                // Reached only for CDCVM_SUCCESSFUL or CDCVM_FORCED_TO_SUCCESSFUL; any other
                // result, null included, takes the else branch with the other fixed value.
                qrcTransparentBufferTags.add(new TlvObject(CVM_RESULTS_TAG, MChipByteArray.of("010002")));
            } else {
                // No CVM performed
                qrcTransparentBufferTags.add(new TlvObject(CVM_RESULTS_TAG, MChipByteArray.of("3F0002")));
            }

            // The unpredictable number and the transaction date are always added, whatever their
            // value.
            qrcTransparentBufferTags.add(mUnpredictableNumber);

            // Amounts are omitted when every byte is zero, e.g. a value of 000000000000 is skipped
            // and 000000001000 is written.
            if (!isDefaultValue(mAmountAuthorized.getValue().getBytes())) {
                qrcTransparentBufferTags.add(mAmountAuthorized);
            }
            if (!isDefaultValue(mAmountOther.getValue().getBytes())) {
                qrcTransparentBufferTags.add(mAmountOther);
            }
            if (!isDefaultValue(mTransactionCurrencyCode.getValue().getBytes())) {
                qrcTransparentBufferTags.add(mTransactionCurrencyCode);
            }
            qrcTransparentBufferTags.add(mTransactionDate);
            if (!isDefaultValue(mTransactionType.getValue().getBytes())) {
                qrcTransparentBufferTags.add(mTransactionType);
            }
            // The terminal country code is the only TLV field checked for null; a null value skips
            // the tag instead of throwing.
            if (mTerminalCountryCode != null && !isDefaultValue(mTerminalCountryCode.getValue().getBytes())) {
                qrcTransparentBufferTags.add(mTerminalCountryCode);
            }
            qrcTransparentBufferTags.add(new TlvObject(APPLICATION_INTERCHANGE_PROFILE_TAG, mApplicationInterchangeProfile));

            // Added after all card-level tags, so template 63 is always the last element of
            // template 61.
            qrcBufferTags.add(new TlvObject(APPLICATION_SPECIFIC_TRANSPARENT_TEMPLATE_TAG, qrcTransparentBufferTags));

            // Construct whole object
            TlvObject tlvFullObj = new TlvObject(APPLICATION_TEMPLATE_TAG, qrcBufferTags);

            // Build with format indicator(CPV01)
            MChipByteArray qrcBuffer = new TlvObject(FORMAT_INDICATOR_TAG, CPV01_FORMAT_INDICATOR).getBytes();
            // The result is the tag 85 TLV followed directly by the template 61 TLV, two sibling
            // objects joined together, not one enclosing TLV.
            qrcBuffer = qrcBuffer.appendBytes(tlvFullObj.getBytes());

            return qrcBuffer;
        } catch (InvalidInputException | InvalidLengthException
                | InvalidTagException e) {
            // Only the three TLV exceptions are converted; the caller sees the UNEXPECTED_ERROR
            // reason code, not the original cause.
            throw new MChipQrcTransactionException(ExtendedReasonCode.UNEXPECTED_ERROR);
        }
    }

    /**
     * Check if the data buffer has default value of zeroes in them.
     * @param data - Data bytes
     * @return true if all byte values are zero, false otherwise.
     */
    private boolean isDefaultValue(byte []data) {
        // Compares against a zero-filled array of the same length, so an empty value also counts
        // as default and is omitted. A null array throws NullPointerException at data.length
        // before the two-argument check is reached.
        return isDefaultValue(data, new byte[data.length]);
    }

    /**
     * Check if the data buffer matches the given default value.
     * @param data         Data bytes
     * @param defaultData Default data bytes
     * @return true if default values match, false otherwise.
     */
    private boolean isDefaultValue(byte []data, byte[] defaultData) {
        // If either array is null the result is false, which build treats as not default, so the
        // tag is written.
        if (data != null && defaultData != null) {
            return Arrays.equals(data, defaultData);
        }
        return false;
    }
}
