package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletprofile.AlternateContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
import com.sylatix.mchipengine.walletinterface.walletprofile.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class is an internal representation of the POM ContactlessProfileData object.
 */
public class ContactlessProfileData extends ProfileData {

  /**
   * Termina Country Code tag "9F1A".
   */
  private static final String TERMINAL_COUNTRY_CODE = "9F1A";

  /**
   * Terminal RiskManagement Data tag "9F1D".
   */
  private static final String TERMINAL_RISK_MANAGEMENT_DATA = "9F1D";

  /**
   * CDOL items list.
   */
  private List<DolEntry> mCdolItems;

  /**
   * UDOL items list.
   */
  private List<DolEntry> mUdolItems;

  /**
   * The contactless application directory FCI.
   */
  private MChipByteArray mPpseFci;

  /**
   * The Data related to a the primary selectable Application.
   */
  private AidSpecificContactlessPaymentData mPrimaryAidData;

  /**
   * The Data related to the alternate selectable Application.
   */
  private AidSpecificContactlessPaymentData mAlternateAidData;

  /**
   * The records of the profile, indexed by their record id.
   */
  private LinkedHashMap<Integer, MChipRecord> mRecords;

  /**
   * Track 1 Data construction data.
   */
  private MChipTrackConstructionData mTrack1ConstructionData;

  /**
   * Track 2 Data construction data.
   */
  private MChipTrackConstructionData mTrack2ConstructionData;

  /**
   * CDOL-1 Related Data Length.
   */
  private int mCdol1RelatedDataLength;

  /**
   * The PIN Initialization Vector (PIN IV) and the CVC3 Track2 constructions data.
   */
  private MChipByteArray mPinIvCvc3Track2;

  /**
   * Constructor.
   *
   * @param profile   The Mastercard Mobile POM object to initialize the common profile data.
   * @param cap       The internal representation of the POM ProfileCapabilities object.
   * @param pdolItems A list of fields to fill in the Data Object List (DOL).
   * @param udolItems A list of fields to fill in the User Data Object List (UDOL).
   */
  public ContactlessProfileData(final MChipEngineProfile profile, final ProfileCapabilities cap,
      final List<DolEntry> pdolItems, final List<DolEntry> udolItems)
      throws MChipProfileException {
    super(profile.getCommonData());

    // An Issuer Application Data shorter than this is rejected.
    final int minIadLength = 18;
    final ContactlessPaymentData contactlessProfileData = profile.getContactlessProfileData();

    // The PPSE FCI must be present and non-empty. It is checked before any other contactless
    // field.
    if (contactlessProfileData.getPpseFci() != null
        && contactlessProfileData.getPpseFci().length > 0) {
      mPpseFci = MChipByteArray.of(contactlessProfileData.getPpseFci());
    } else {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_PPSE_FCI);
    }

    // The PDOL list is built once and passed to both the primary and the alternate AID data.
    final List<DolEntry> additionalPdol = buildAdditionalPdolList(pdolItems);
    final List<DolEntry> additionalUdol = buildAdditionalUdolList(udolItems);

    // The primary AID data is always built, even when capabilities mark it invalid, so its AID
    // must still be present. Passing true makes its CVR mask optional.
    mPrimaryAidData = new AidSpecificContactlessPaymentData(
        contactlessProfileData.getPaymentFci(),
        contactlessProfileData.getGpoResponse(),
        contactlessProfileData.getCvrMaskAnd(),
        contactlessProfileData.getAid(),
        contactlessProfileData.getDeclineConditions(),
        contactlessProfileData.getDeclineConditionsOnPpms(), additionalPdol, true);


    // When the alternate AID is valid, no check is made on the primary AID or Magstripe. Otherwise
    // at least one of those two must be valid.
    if (cap.isAlternateAidDataValid()) {
      final AlternateContactlessPaymentData alternateContactlessPaymentData =
          contactlessProfileData.getAlternateContactlessPaymentData();
      if (alternateContactlessPaymentData == null) {
        throw new MChipProfileException(ExtendedReasonCode.ERROR_NULL_ALTERNATE_AID_SUPPLIED);
      }
      mAlternateAidData = new AidSpecificContactlessPaymentData(
          alternateContactlessPaymentData.getPaymentFci(),
          alternateContactlessPaymentData.getGpoResponse(),
          alternateContactlessPaymentData.getCvrMaskAnd(),
          alternateContactlessPaymentData.getAid(),
          alternateContactlessPaymentData.getDeclineConditions(),
          alternateContactlessPaymentData.getDeclineConditionsOnPpms(), additionalPdol, false);
    } else if (!cap.isPrimaryAidDataValid() && !cap.isMagstripeDataValid()) {
      mChipLogger.e("No alternate AID and Primary AID or Magstripe are invalid");
      throw new MChipProfileException(
          ExtendedReasonCode.ERROR_PROFILE_DOES_NOT_SUPPORT_CONTACTLESS_TRANSACTIONS);
    }

    // A LinkedHashMap keeps records in profile order. A later record with the same id replaces the
    // earlier one but keeps the earlier one's position.
    mRecords = new LinkedHashMap<>();
    final List<Record> records = contactlessProfileData.getRecords();
    if (records != null) {
      for (Record rec : records) {
        // Each record receives this object while it is still being built. Issuer Application Data,
        // the CDOL-1 length and PIN IV are not yet set at this point.
        MChipRecord mChipRec = new MChipRecord(this, rec, additionalUdol);
        mRecords.put(mChipRec.getRecordId(), mChipRec);
      }
    }

    // Track construction data is built after the record map because it takes the records as input.
    mTrack1ConstructionData = new MChipTrackConstructionData(
        contactlessProfileData.getTrack1ConstructionData(), mRecords, true);
    mTrack2ConstructionData = new MChipTrackConstructionData(
        contactlessProfileData.getTrack2ConstructionData(), mRecords, false);

    if (contactlessProfileData.getIssuerApplicationData() != null) {
      mIssuerApplicationData =
          MChipByteArray.of(contactlessProfileData.getIssuerApplicationData());
      if (mIssuerApplicationData.getLength() < minIadLength) {
        throw new MChipProfileException(
            ExtendedReasonCode.ERROR_ISSUER_APPLICATION_DATA_TOO_SHORT);
      }
    } else {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_ISSUER_APPLICATION_DATA);
    }

    if (contactlessProfileData.getCdol1RelatedDataLength() != null) {
      // The length is read as one unsigned hexadecimal number. For example, 0x2B becomes "2B" and
      // then 43, and an empty array counts as 0. A value above 0x7FFFFFFF makes parseInt throw
      // NumberFormatException instead of a profile exception.
      MChipByteArray cdol1Related = MChipByteArray
          .of(contactlessProfileData.getCdol1RelatedDataLength());
      String hex = cdol1Related.toHexString();
      if (hex.isEmpty()) {
        hex = "00";
      }
      mCdol1RelatedDataLength = Integer.parseInt(hex, 16);
    } else {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_CDOL1_RELATED_LENGTH);
    }

    if (contactlessProfileData.getPinIvCvc3Track2() != null) {
      mPinIvCvc3Track2 = MChipByteArray.of(contactlessProfileData.getPinIvCvc3Track2());
    } else {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_PIN_IV_CVC3_TRACK2);
    }

    // These two values are taken as given, without a null check.
    mHostUmdConfig = contactlessProfileData.getHostUmdConfig();
    mCdCvmModel = contactlessProfileData.getCdCvmModel();
  }

  /**
   * Get the Data related to a the primary selectable Application.
   *
   * @return Data related to a the primary selectable Application.
   */
  public AidSpecificContactlessPaymentData getPrimaryAidData() {
    return mPrimaryAidData;
  }

  /**
   * Get the Data related to the alternate selectable Application.
   *
   * @return the Data related to the alternate selectable Application.
   */
  public AidSpecificContactlessPaymentData getAlternateAidData() {
    return mAlternateAidData;
  }

  /**
   * Get the contactless application directory FCI.
   *
   * @return The contactless application directory FCI.
   */
  public MChipByteArray getPpseFci() {
    return mPpseFci;
  }

  /**
   * Get the PIN Initialization Vector (PIN IV) and the CVC3 Track2 constructions data.
   *
   * @return the PIN Initialization Vector (PIN IV) and the CVC3 Track2 constructions data.
   */
  public MChipByteArray getPinIvCvc3Track2() {
    return mPinIvCvc3Track2;
  }


  /**
   * Get a specific record from its SFI & Record Number (SRN).
   *
   * @param sfi short file identifier
   * @param srn record number
   * @return the record associated to the SFI&SRN.
   * @throws MChipContactlessTransactionErrorException Throw in case the record is not found.
   */
  public MChipRecord getRecord(final byte sfi, final byte srn)
      throws MChipContactlessTransactionErrorException {
    // An unknown SFI/record pair raises a transaction error instead of returning null.
    Integer recordId = MChipRecord.createRecordId(sfi, srn);
    if (!mRecords.containsKey(recordId)) {
      throw new MChipContactlessTransactionErrorException(
          ExtendedReasonCode.RECORD_NOT_FOUND);
    }
    return mRecords.get(recordId);
  }

  /**
   * Get the Track 1 Data construction data.
   *
   * @return the Track 1 Data construction data.
   */
  public MChipTrackConstructionData getTrack1ConstructionData() {
    return mTrack1ConstructionData;
  }

  /**
   * Get the Track 2 Data construction data.
   *
   * @return the Track 2 Data construction data.
   */
  public MChipTrackConstructionData getTrack2ConstructionData() {
    return mTrack2ConstructionData;
  }

  /**
   * Get the CDOL-1 Related Data Length.
   *
   * @return The CDOL-1 Related Data Length.
   */
  public int getCdol1RelatedDataLength() {
    return mCdol1RelatedDataLength;
  }

  /**
   * Set CDOL items.
   *
   * @param cdolItems CDOL items.
   */
  void setCdolItems(List<DolEntry> cdolItems) {
    this.mCdolItems = cdolItems;
  }

  /**
   * Get CDOL items.
   *
   * @return cdol items.
   */
  public List<DolEntry> getCdolItems() {
    return mCdolItems;
  }

  /**
   * Set UDOL items.
   *
   * @param udolItems UDOL items.
   */
  void setUdolItems(List<DolEntry> udolItems) {
    this.mUdolItems = udolItems;
  }

  /**
   * Get UDOL items.
   *
   * @return udol items.
   */
  public List<DolEntry> getUdolItems() {
    return mUdolItems;
  }

  /**
   * Build the list of UDOL Entries from the given additional entries.
   *
   * @param additionalUdolEntries A list of customer-defined UDOL entry.
   * @return the built UDOL Entries list.
   */
  private List<DolEntry> buildAdditionalUdolList(final List<DolEntry> additionalUdolEntries) {
    // Always returns a new, non-null list, so later changes to the caller's list do not reach the
    // profile.
    List<DolEntry> additionalUdolList = new ArrayList<>();
    if (additionalUdolEntries != null && !additionalUdolEntries.isEmpty()) {
      additionalUdolList.addAll(additionalUdolEntries);
    }
    return additionalUdolList;
  }

  /**
   * Build the list of PDOL Entries which the MChip Engine Mobile will have to add on its PDOL.
   * The TERMINAL_RISK_MANAGEMENT_DATA (9F1D) and TERMINAL_COUNTRY_CODE (9F1A) entries are
   * hardcoded. All other entries given will be added subsequently.
   *
   * @param additionalPdolEntries A list of free-form entries to be added on the PDOL.
   * @return the built PDOL Entries list.
   */
  private List<DolEntry> buildAdditionalPdolList(final List<DolEntry>  additionalPdolEntries) {
    // The defaults come first: 9F1D with length 8, then 9F1A with length 2.
    List<DolEntry> additionalPdolList = new ArrayList<>();

    // First entry: term_risk_management_data
    additionalPdolList.add(new DolEntry(MChipByteArray.of(TERMINAL_RISK_MANAGEMENT_DATA)
        .getBytes(), (byte) 0x08));

    // Second entry: term_country_code
    additionalPdolList.add(new DolEntry(MChipByteArray.of(TERMINAL_COUNTRY_CODE)
        .getBytes(), (byte) 0x02));

    // A default that DolEntry equality finds among the caller's entries is dropped and appears
    // again at the caller's position. For example, caller [9F1A/2, X] gives [9F1D/8, 9F1A/2, X].
    if (additionalPdolEntries != null && !additionalPdolEntries.isEmpty()) {
      // Entries are removed through the iterator because removing from the list while looping
      // would throw ConcurrentModificationException.
      final Iterator<DolEntry> it = additionalPdolList.iterator();
      while (it.hasNext()) {
        if (additionalPdolEntries.contains(it.next())) {
          it.remove();
        }
      }
      additionalPdolList.addAll(additionalPdolEntries);
    }

    return additionalPdolList;
  }
}
