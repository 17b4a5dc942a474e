package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;

/**
 * The DsrpProfileData class is an abstraction of the POM DsrpData. In addition to parsing the
 * POM, the class also stores new data based on the UCAF version.
 */
public class DsrpProfileData extends ProfileData {

  /**
   * Card Data related to the Expiration Date of the token.
   */
  private ExpirationDate mExpirationDate;

  /**
   * Card Data to be used as the "Track 2 Equivalent Data".
   */
  private MChipByteArray mTrack2EquivalentData;

  /**
   * The AIP used when starting a transaction on DSRP mode.
   */
  private MChipByteArray mAip;

  /**
   * Card Data related to the Pan Sequence number.
   */
  private MChipByteArray mPanSequenceNumber;

  /**
   * This bitmap used to force individual CVR bits to ‘0’.
   */
  private MChipByteArray mCvrMaskAnd;

  /**
   * This bitmap used to force individual CVR bits to ‘0’ for UCAF v0.
   */
  private final MChipByteArray mCvrMaskAndV0;

  /**
   * This bitmap used to force individual CVR bits to ‘0’ v0 plus.
   */
  private final MChipByteArray mCvrMaskAndV0Plus;

  /**
   * Card Data which specifies the conditions that will trigger transaction decline.
   */
  private MChipByteArray mDeclineConditions;

  /**
   * The Payment Account Reference to use if provided.
   */
  private MChipByteArray mPaymentAccountReference;

  /**
   * Version of the UCAF channel.
   */
  private UcafVersion mUcafVersion;

  /**
   * Constructor.
   *
   * @param profile The Mastercard Mobile POM object to initialize the DsrpProfileData.
   * @throws MChipProfileException Thrown in case there is an issue. The message exemption will
   *                              indicate the error.
   */
  public DsrpProfileData(final MChipEngineProfile profile) throws MChipProfileException {
    super(profile.getCommonData());

    // This is the same minimum Issuer Application Data length the contactless data enforces.
    final int minIadLength = 18;
    final DsrpData dsrpProfileData = profile.getDsrpProfileData();

    if (dsrpProfileData.getIssuerApplicationData() != null) {
      mIssuerApplicationData = MChipByteArray.of(dsrpProfileData.getIssuerApplicationData());
      if (mIssuerApplicationData.getLength() < minIadLength) {
        throw new MChipProfileException(
            ExtendedReasonCode.ERROR_ISSUER_APPLICATION_DATA_TOO_SHORT);
      }
    } else {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_ISSUER_APPLICATION_DATA);
    }

    // A null or empty date is caught here. Any other length except 2 or 3 is rejected by
    // ExpirationDate with the same reason code.
    if (dsrpProfileData.getExpirationDate() != null
        && dsrpProfileData.getExpirationDate().length > 0) {
      mExpirationDate = new ExpirationDate(dsrpProfileData.getExpirationDate());
    } else {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_EXPIRATION_DATE);
    }

    if (dsrpProfileData.getTrack2EquivalentData() != null) {
      mTrack2EquivalentData = MChipByteArray.of(dsrpProfileData.getTrack2EquivalentData());
    } else {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_TRACK2_EQUIVALENT_DATA);
    }

    if (dsrpProfileData.getAip() != null) {
      mAip = MChipByteArray.of(dsrpProfileData.getAip());
    } else {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_AIP);
    }

    if (dsrpProfileData.getPanSequenceNumber() != null) {
      // A first byte above 9 is reported with the same "missing" reason code as an absent value.
      if (dsrpProfileData.getPanSequenceNumber()[0] > 9) {
        throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_PAN_SEQUENCE_NUMBER);
      }
      mPanSequenceNumber = MChipByteArray.of(dsrpProfileData.getPanSequenceNumber());
    } else {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_PAN_SEQUENCE_NUMBER);
    }

    // CVR mask, decline conditions and PAR are optional and stay null when absent.
    if (dsrpProfileData.getCvrMaskAnd() != null) {
      mCvrMaskAnd = MChipByteArray.of(dsrpProfileData.getCvrMaskAnd());
    }
    if (dsrpProfileData.getDeclineConditions() != null) {
      mDeclineConditions = MChipByteArray.of(dsrpProfileData.getDeclineConditions());
    }
    if (dsrpProfileData.getPaymentAccountReference() != null) {
      mPaymentAccountReference = MChipByteArray.of(dsrpProfileData.getPaymentAccountReference());
    }
    mHostUmdConfig = dsrpProfileData.getHostUmdConfig();
    mCdCvmModel = dsrpProfileData.getCdCvmModel();
    // The UCAF version is not checked. When it is neither V0 nor V0_PLUS, UCAF requests fall back
    // to the profile mask.
    mUcafVersion = dsrpProfileData.getUcafVersion();

    // Both UCAF masks are fixed values that keep only the first CVR byte. The profile's own mask
    // applies only to DE55 and to other UCAF versions.
    mCvrMaskAndV0 = MChipByteArray.of("FF0000000000");
    mCvrMaskAndV0Plus = MChipByteArray.of("FF0000000000");
  }

  /**
   * Get the ExpirationDate object.
   *
   * @return the ExpirationDate object.
   */
  public ExpirationDate getExpirationDate() {
    return mExpirationDate;
  }

  @Override
  public MChipByteArray getTrack2EquivalentData() {
    return mTrack2EquivalentData;
  }

  /**
   * Get the AIP.
   *
   * @return the AIP.
   */
  public MChipByteArray getAip() {
    return mAip;
  }

  /**
   * Get the Pan Sequence Number.
   *
   * @return the Pan Sequence Number.
   */
  public MChipByteArray getPanSequenceNumber() {
    return mPanSequenceNumber;
  }

  /**
   * Get the Cvr Mask And setting. This depend on the Cryptogram data type (UCAF or DE55).
   *
   * @param cryptogramDataType if the requested mask And is DE55 or UCAF.
   * @return the Cvr Mask And according to the UCAF version and cryptogram data type.
   */
  public MChipByteArray getCvrMaskAnd(final CryptogramDataType cryptogramDataType) {
    // The argument must not be null, because switching on null throws NullPointerException. The
    // returned mask may be null when the profile has none.
    switch (cryptogramDataType) {
      case DE55:
        return mCvrMaskAnd;
      case UCAF:
        if (mUcafVersion == UcafVersion.V0_PLUS) {
          return mCvrMaskAndV0Plus;
        }
        if (mUcafVersion == UcafVersion.V0) {
          return mCvrMaskAndV0;
        }
        return mCvrMaskAnd;
      default:
        return mCvrMaskAnd;
    }
  }

  /**
   * Get the decline conditions.
   *
   * @return the decline conditions.
   */
  public MChipByteArray getDeclineConditions() {
    return mDeclineConditions;
  }

  @Override
  public MChipByteArray getPaymentAccountReference() {
    return mPaymentAccountReference;
  }

  /**
   * Get the UCAF version.
   *
   * @return the UCAF version.
   */
  public UcafVersion getUcafVersion() {
    return mUcafVersion;
  }

  @Override
  public String toString() {

    // The details go to the debug logger. The returned string is always the constant class name.
    final MChipLogger mchipLogger = MChipLoggerInstance.getInstance();
    mchipLogger.d("[CommonData=");
    mchipLogger.d("[mCardCountryCode=%s", getCardCountryCode().toHexString());
    mchipLogger.d("mPan=%s", getPan().toHexString());
    mchipLogger.d("mAccountType=%s", getAccountType());
    mchipLogger.d("mProductType=%s", getProductType());
    mchipLogger.d("isTransactionIdRequired=%s", isTransactionIdRequired());
    mchipLogger.d("]");
    // Fields the constructor requires are logged directly. Optional ones fall back to an empty
    // string.
    mchipLogger.d("mExpirationDate=%s", mExpirationDate.toMcmDate().toHexString());
    mchipLogger.d("mTrack2EquivalentData=%s", mTrack2EquivalentData.toHexString());
    mchipLogger.d("mAip=%s", mAip.toHexString());
    mchipLogger.d("mPanSequenceNumber=%s", mPanSequenceNumber.toHexString());
    mchipLogger.d("mCvrMaskAnd=%s", (mCvrMaskAnd != null) ? mCvrMaskAnd.toHexString() : "");
    mchipLogger.d("mDeclineConditions=%s",
        (mDeclineConditions != null) ? mDeclineConditions.toHexString() : "");
    mchipLogger.d("mPaymentAccountReference=%s",
        (mPaymentAccountReference != null) ? mPaymentAccountReference.toHexString() : "");
    mchipLogger.d("mUcafVersion=%s", mUcafVersion);
    mchipLogger.d("]");
    return "DsrpProfileData";
  }
}
