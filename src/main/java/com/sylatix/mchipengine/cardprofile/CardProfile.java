package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;

import java.util.List;

/**
 * The CardProfile class holds the internal representation of a card profile.
 */
public class CardProfile {

  /**
   * Card capabilities.
   */
  private ProfileCapabilities mProfileCapabilities;

  /**
   * Card contactless data.
   */
  private ContactlessProfileData mContactlessProfileData;

  /**
   * Card DSRP data.
   */
  private DsrpProfileData mDsrpProfileData;

  /**
   * Card QRC data.
   */
  private QrcProfileData mQrcProfileData;


  /**
   * Constructor.
   *
   * @param profile   The Mastercard Mobile POM object to initialize the card profile.
   * @param pdolItems A list of fields to fill in the Data Object List (DOL).
   * @param udolItems A list of fields to fill in the User Data Object List (UDOL).
   * @throws MChipProfileException Thrown in case the passed profile is not in an acceptable
   *         condition.
   */
  public CardProfile(final MChipEngineProfile profile,
      final List<DolEntry> pdolItems, final List<DolEntry> udolItems)
      throws MChipProfileException {
    // Common data is always required. It feeds the ProfileData base class of the contactless and
    // DSRP sections.
    if (profile.getCommonData() == null) {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_NULL_COMMON_DATA_SUPPLIED);
    }

    // At least one of the contactless, DSRP or QRC sections must be present.
    if (profile.getContactlessProfileData() == null
        && profile.getDsrpProfileData() == null
        && profile.getQrcProfileData() == null) {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_NULL_DATA_SUPPLIED);
    }

    // Capabilities are built first because they alone decide which sections are built. A section
    // whose capability is off stays null even if the profile carries its data.
    mProfileCapabilities = new ProfileCapabilities(profile);

    if (mProfileCapabilities.isContactlessSupported()) {
      // Exceptions from the contactless and DSRP data propagate and fail the whole card profile.
      mContactlessProfileData = new ContactlessProfileData(profile,
          mProfileCapabilities, pdolItems, udolItems);
    }
    if (mProfileCapabilities.isDsrpSupported()) {
      mDsrpProfileData = new DsrpProfileData(profile);
    }

    // A QRC failure does not reject the profile. Any exception, including runtime ones, is
    // swallowed, and the capability is cleared so it stays consistent with getQrcData() returning
    // null.
    if (mProfileCapabilities.isQrcSupported()) {
      try {
        mQrcProfileData = new QrcProfileData(profile);
      } catch (Exception exp) {
        // QRC is disabled when its profile data cannot be built
        mProfileCapabilities.setIsQrcSupported(false);
      }
    }
  }

  /**
   * Get Capabilities.
   *
   * @return capabilities.
   */
  public ProfileCapabilities getCapabilities() {
    return mProfileCapabilities;
  }

  /**
   * Get Contactless data.
   *
   * @return contactless data.
   */
  public ContactlessProfileData getContactlessData() {
    // Returns null when contactless is not supported.
    return mContactlessProfileData;
  }

  /**
   * Get DSRP data.
   *
   * @return DSRP data.
   */
  public DsrpProfileData getDsrpData() {
    return mDsrpProfileData;
  }

  /**
   * Get QRC data.
   *
   * @return QRC data.
   */
  public QrcProfileData getQrcData() {
    return mQrcProfileData;
  }

}
