package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletprofile.CommonData;

/**
 * The abstract base class <i>ProfileData</i> contains functionality common to profile data classes such as
 * <i>QrcProfileData</i>.
 * <br>
 * This also includes data common to all those profile data classes.
 */
public abstract class ProfileData {
    protected MChipLogger mChipLogger;
    private MChipByteArray mCardCountryCode;
    private MChipByteArray mPan;
    private AccountType mAccountType;
    private ProductType mProductType;
    private boolean isTransactionIdRequired;
    /**
     * These stay null here; subclasses fill them in their own constructors after this one returns,
     * so the getters return null until then.
     */
    protected MChipByteArray mIssuerApplicationData;
    protected UmdGeneration mHostUmdConfig;
    protected CvmModel mCdCvmModel;
    protected MChipByteArray mPaymentAccountReference;
    protected MChipByteArray mTrack2EquivalentData;

    /**
     * Constructs the <i>ProfileData</i> instance
     * @param commonDataInput The common data
     * @throws MChipProfileException The exception when an error or missing data was detected within the common profile data
     */
    public ProfileData(CommonData commonDataInput) throws MChipProfileException {

        // Fetched first because the PAN padding check below logs through it.
        mChipLogger= MChipLoggerInstance.getInstance();

        // Mandatory fields are checked in order, so when several are missing only the first one's
        // reason code is reported.
        if(commonDataInput.getCardCountryCode() == null) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_CARD_COUNTRY_CODE);
        }
        mCardCountryCode = MChipByteArray.of(commonDataInput.getCardCountryCode());

        if(commonDataInput.getPan() == null) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_PAN);
        }
        //Check padding
        if (! isValidPadding(MChipByteArray.of(commonDataInput.getPan()))){
            // Bad padding only logs an error; construction still succeeds and the PAN is kept as
            // given.
            mChipLogger.e("Invalid padding for PAN detected. Transaction might get declined during authorization.");
        }

        mPan = MChipByteArray.of(commonDataInput.getPan());

        // Account type, product type and the transaction ID flag are taken without checks, so the
        // first two may be null.
        mAccountType = commonDataInput.getAccountType();

        mProductType = commonDataInput.getProductType();

        isTransactionIdRequired = commonDataInput.isTransactionIdRequired();
    }

    /**
     * Gets the card country code in binary format
     * @return the cardCountryCode in binary format
     */
    public MChipByteArray getCardCountryCode() {
        return mCardCountryCode;
    }

    /**
     * Gets the PAN in binary format
     * @return the pan in binary format
     */
    public MChipByteArray getPan() {
        return mPan;
    }

    /**
     * Function to return the AccountType
     * @return the accountType
     */
    public AccountType getAccountType() {
        return mAccountType;
    }

    /**
     * Function to return the ProductType
     * @return the ProductType
     */
    public ProductType getProductType() {
        return mProductType;
    }

    /**
     * Function to return the transaction ID required information
     * @return the transaction ID required setting
     */
    public boolean isTransactionIdRequired() {
        return isTransactionIdRequired;
    }

    /**
     * Gets the Issuer application data in binary format
     * @return the Issuer application data
     */
    public MChipByteArray getIssuerApplicationData(){
        return mIssuerApplicationData;
    }

    /**
     * Gets the host UMD configuration
     * @return the host UMD configuration
     */
    public UmdGeneration getHostUmdConfig() {
        return mHostUmdConfig;
    }

    /**
     * Gets the CD-CVM model
     * @return the CD-CVM model
     */
    public CvmModel getCdCvmModel() {
        return mCdCvmModel;
    }

    /**
     * Gets the Payment Account Reference in binary format
     * @return the Payment Account Reference in binary format
     */
    public MChipByteArray getPaymentAccountReference() {
        return mPaymentAccountReference;
    }

    /**
     * Gets the Track 2 equivalent data in binary format
     * @return the Track 2 equivalent data in binary format
     */
    public MChipByteArray getTrack2EquivalentData() {
        return mTrack2EquivalentData;
    }

    //----------------- Private methods -------------------------------

    /**
     * Function to check if the padding used in PAN is valid or not
     * @param pan the PAN used for the transaction
     * @return true if valid padding, false if not valid
     */
    private boolean isValidPadding(MChipByteArray pan) {
        // The split is case-sensitive, so only uppercase F nibbles are counted, wherever they sit
        // in the PAN.
        String panString = pan.toHexString();
        //split the string with F (keeping trailing empty pieces), giving one more piece than there are F symbols
        String[] panSplitted = panString.split("F", -1);
        // Example: hex 5413330089601012F gives two pieces, so one F, which is valid; a PAN ending
        // in FF gives three pieces, so two Fs, which is invalid; no F gives one piece, which is
        // valid.
        int ffcount = panSplitted.length  - 1;
        //at most one F symbol is accepted
        return (ffcount <= 1);
    }
}
