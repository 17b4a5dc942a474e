/*
 * Builds the QR-code profile for a transaction out of an engine profile. The base constructor
 * first checks the common data (card country code and PAN). The constructor then copies the QRC
 * section into fields: it throws MChipProfileException on the first required field that is missing
 * and leaves optional fields null. The getters expose the stored values, and toString writes them
 * to the debug log instead of returning them.
 */
package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
import com.sylatix.mchipengine.walletinterface.walletprofile.QrcData;

/**
 * The class <i>QrcProfileData</i> contains all data defining the QR code profile transaction.
 * <br>
 * All data is read from the QRC data of the provided engine profile when the constructor is invoked.
 */
public class QrcProfileData extends ProfileData {

    //Constants
    public static final int ISSUER_APPLICATION_DATA_LENGTH = 18; // Minimum length of the issuer application data

    //The class attributes
    private MChipByteArray mAid;
    /**
     * AID, AIP and application label are required, so the constructor guarantees they are non-null
     * in any built instance.
     */
    private MChipByteArray mAip;
    private MChipByteArray mApplicationLabel;
    /**
     * Third-party data, token requester ID and domain identifier are optional and stay null when
     * the QRC data does not supply them.
     */
    private MChipByteArray mThirdPartyData;
    private MChipByteArray mTokenRequesterId;
    private MChipByteArray mDomainIdentifier;
    private MChipByteArray mPanSequenceNumber;
    /**
     * Both dates are required; the expiry date is held as an ExpirationDate while the effective
     * date is held as a plain MChipDate.
     */
    private ExpirationDate mApplicationExpiryDate;
    private MChipDate mApplicationEffectiveDate;
    private MChipByteArray mIssuerUrl;

    /**
     * These four fields are optional and stay null when absent; toString prints an empty string
     * for them.
     */
    private MChipByteArray mLast4DigitsOfPan;
    private MChipByteArray mLanguagePreference;
    private MChipByteArray mApplicationVersionNumber;
    private MChipByteArray mDeclineConditions;

    /**
     * Constructor (the data is copied from the input object)
     * @param engineProfileData the engine profile whose qrc data is used to build this data
     * @throws MChipProfileException the exception in case an error is detected with the profile data provided
     */
    public QrcProfileData(MChipEngineProfile engineProfileData) throws MChipProfileException{

        // Java requires the super call to come first, so the common-data checks run before any QRC
        // check. A profile missing both the PAN and the AID fails with the missing-PAN reason, not
        // the missing-AID one.
        super(engineProfileData.getCommonData());

        // Every value read below comes from this QRC section of the engine profile, apart from the
        // common data already handled by the base class.
        QrcData providedQrcProfileData = engineProfileData.getQrcProfileData();

        //Fill the remaining data
        //--------------------------

        //The issuer application data
        if(providedQrcProfileData.getIssuerApplicationData() == null) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_ISSUER_APPLICATION_DATA);
        }
        // Stored in the protected base field so the inherited getIssuerApplicationData returns it.
        mIssuerApplicationData = MChipByteArray.of(providedQrcProfileData.getIssuerApplicationData());

        // Only a lower bound is enforced: an 18-byte value passes, a 17-byte value throws, and
        // longer values are accepted unchanged.
        if(mIssuerApplicationData.getLength() < ISSUER_APPLICATION_DATA_LENGTH)  {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_ISSUER_APPLICATION_DATA_TOO_SHORT);
        }

        // The required fields are checked in this fixed order (issuer application data, AID, AIP,
        // expiry date, effective date, label), so the first missing one decides the reason code.
        if (providedQrcProfileData.getAid() == null) {
           throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_AID_IN_PROFILE);
        }
        mAid = MChipByteArray.of  ( providedQrcProfileData.getAid() );

        if (providedQrcProfileData.getAip() == null) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_AIP);
        }
        mAip = MChipByteArray.of  ( providedQrcProfileData.getAip() );

        if(providedQrcProfileData.getExpirationDate() == null){
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_EXPIRATION_DATE);
        }
        mApplicationExpiryDate = new ExpirationDate(providedQrcProfileData.getExpirationDate());

        if(providedQrcProfileData.getApplicationEffectiveDate() == null){
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_APPLICATION_EFFECTIVE_DATE);
        }
        mApplicationEffectiveDate = new MChipDate(providedQrcProfileData.getApplicationEffectiveDate());

        if(providedQrcProfileData.getApplicationLabel() == null){
           throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_APPLICATION_LABEL);
        }
        mApplicationLabel = MChipByteArray.of(providedQrcProfileData.getApplicationLabel());

        // From here on, absent optional values are skipped rather than rejected, leaving the field
        // null.
        if(providedQrcProfileData.getThirdPartyData() != null) {
            mThirdPartyData = MChipByteArray.of(providedQrcProfileData.getThirdPartyData());
        }

        if(providedQrcProfileData.getDeclineConditions() != null) {
            mDeclineConditions = MChipByteArray.of(providedQrcProfileData.getDeclineConditions());
        }

        if(providedQrcProfileData.getLast4DigitsOfPan() != null) {
            mLast4DigitsOfPan = MChipByteArray.of(providedQrcProfileData.getLast4DigitsOfPan());
        }
        if(providedQrcProfileData.getApplicationVersionNumber() != null) {
            mApplicationVersionNumber = MChipByteArray.of(providedQrcProfileData.getApplicationVersionNumber());
        }
        if(providedQrcProfileData.getLanguagePreference() != null) {
            mLanguagePreference = MChipByteArray.of(providedQrcProfileData.getLanguagePreference());
        }
        if(providedQrcProfileData.getTokenRequestorId() != null) {
            mTokenRequesterId = MChipByteArray.of(providedQrcProfileData.getTokenRequestorId());
        }
        if(providedQrcProfileData.getDomainIdentifier() != null) {
            mDomainIdentifier = MChipByteArray.of(providedQrcProfileData.getDomainIdentifier());
        }
        // Assigned without a presence check and into base-class fields, so getHostUmdConfig and
        // getCdCvmModel return whatever the QRC data holds, null included.
        mHostUmdConfig = providedQrcProfileData.getUmdGeneration();
        mCdCvmModel = providedQrcProfileData.getCvmModel();

        // Track 2 equivalent data and the payment account reference also fill protected base
        // fields, read through the inherited getters.
        if(providedQrcProfileData.getTrack2EquivalentData() != null) {
            mTrack2EquivalentData = MChipByteArray.of(providedQrcProfileData.getTrack2EquivalentData());
        }

        if(providedQrcProfileData.getPar() != null) {
            mPaymentAccountReference = MChipByteArray.of(providedQrcProfileData.getPar());
        }
        if(providedQrcProfileData.getIssuerUrl() != null) {
            mIssuerUrl = MChipByteArray.of(providedQrcProfileData.getIssuerUrl());
        }
        mPanSequenceNumber = MChipByteArray.of(providedQrcProfileData.getPanSequenceNumber());
    }

    //-------------------------------------------------

    /**
     * Getters
     * @return the data
     */

    public MChipByteArray getAid() {
        // Never null after construction, because the constructor throws when the AID is missing.
        return mAid;
    }
    public MChipByteArray getAip() {
        return mAip;
    }
    public MChipByteArray getApplicationLabel() {
        return mApplicationLabel;
    }
    /**
     * Returns null when the profile carried no third-party data; the same holds for the other
     * optional getters below.
     */
    public MChipByteArray getThirdPartyData() { return mThirdPartyData;}
    public MChipByteArray getLast4DigitsOfPan() { return mLast4DigitsOfPan;}
    public MChipByteArray getLanguagePreference() {
        return mLanguagePreference;
    }
    public MChipByteArray getTokenRequesterId() {
        return mTokenRequesterId;
    }
    public MChipByteArray getApplicationVersionNumber() {
        return mApplicationVersionNumber;
    }
    public MChipByteArray getDeclineConditions() {
        return mDeclineConditions;
    }
    public MChipByteArray getDomainIdentifier() {
        return mDomainIdentifier;
    }
    public MChipByteArray getPanSequenceNumber(){ return mPanSequenceNumber;}
    /**
     * Both date getters return non-null values, because the constructor rejects a profile without
     * either date.
     */
    public ExpirationDate getApplicationExpiryDate() {
        return mApplicationExpiryDate;
    }
    public MChipDate getApplicationEffectiveDate() {
        return mApplicationEffectiveDate;
    }
    public MChipByteArray getIssuerUrl() {return mIssuerUrl;}

    //-------------------------------------------------------

    @Override public String toString() {

        // The field values go to the debug log line by line; callers get only the fixed string
        // returned at the end.
        MChipLogger logger = MChipLoggerInstance.getInstance();

        // ProfileData does not override toString, so this logs Object's default
        // class-name-and-hash form, not the common data values.
        logger.d("[CommonData=%s", super.toString());

        // Issuer application data, AID, AIP and label are formatted without null guards because
        // construction ensures they are set.
        logger.d("mIssuerApplicationData=%s", mIssuerApplicationData.toHexString());
        logger.d("mHostUmdConfig=%s", mHostUmdConfig);
        logger.d("mCdCvmModel=%s", mCdCvmModel);

        logger.d("mAid=%s", mAid.toHexString());
        logger.d("mAip=%s", mAip.toHexString());
        logger.d("mApplicationLabel=%s", mApplicationLabel.toHexString());
        // Optional fields are guarded, so an absent value logs as an empty string instead of
        // raising a NullPointerException.
        logger.d("mThirdPartyData=%s", mThirdPartyData != null ? mThirdPartyData.toHexString() : "");
        logger.d("mDeclineConditions=%s", mDeclineConditions != null ? mDeclineConditions.toHexString() : "");
        logger.d("mLast4DigitsOfPan=%s", mLast4DigitsOfPan != null ? mLast4DigitsOfPan.toHexString() : "");
        logger.d("mApplicationVersionNumber=%s", mApplicationVersionNumber != null ? mApplicationVersionNumber.toHexString() : "");
        logger.d("mLanguagePreference=%s", mLanguagePreference != null ? mLanguagePreference.toHexString() : "");
        logger.d("mTokenRequestorId=%s", mTokenRequesterId != null ? mTokenRequesterId.toHexString() : "");
        logger.d("mDomainIdentifier=%s", mDomainIdentifier != null ? mDomainIdentifier.toHexString() : "");
        logger.d("mPanSequenceNumber=%s", mPanSequenceNumber != null ? mPanSequenceNumber.toHexString() : "");
        logger.d("mIssuerUrl=%s", mIssuerUrl != null ? mIssuerUrl.toHexString() : "");


        // Closes the bracket opened by the first log line.
        logger.d("]");

        // The returned text does not depend on any field value; the details exist only in the log
        // output.
        return "QrcProfileData";
    }

}
