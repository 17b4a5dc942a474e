package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.List;

/**
 * The AidSpecificContactlessPaymentData class object is an abstraction of the
 * AidSpecificContactlessPaymentData POM class.
 */
public class AidSpecificContactlessPaymentData {

  /**
   * The Payment FCI to be used in the SELECT response to a contactless application SELECT
   * request.
   */
  private PaymentFci mPaymentFci;

  /**
   * The GPO response to be returned to the terminal.
   */
  private GpoResponse mGpoResponse;

  /**
   * Holds a GPO Response built to force the use of Magstripe.
   */
  private GpoResponse mGpoResponseForceMagstripe;

  /**
   * A bitmap used to force individual CVR bits to ‘0’, hiding a CVM and/or decline reason.
   */
  private MChipByteArray mCvrMaskAnd;

  /**
   * The Application Identifier associated with this data.
   */
  private MChipByteArray mAid;

  /**
   * A bitmap of decline reasons which will trigger a decline of the transaction.
   */
  private MChipByteArray mDeclineConditions;

  /**
   * A bitmap of decline reasons which will trigger a decline of the transaction on PPMS.
   */
  private MChipByteArray mDeclineConditionsOnPpms;

  /**
   * Constructor.
   *
   * @param paymentFciData          The Payment FCI to be used in the SELECT response.
   * @param gpoResponseData         The GPO Response Template.
   * @param cvrMaskAndData          A bitmap used to force individual CVR bits to ‘0’,
   *                                hiding a CVM.
   * @param aidData                 The Application Identifier.
   * @param declineConditionsData   A bitmap of decline reasons.
   * @param declineConditionsOnPpms A bitmap of decline reasons on PPMS.
   * @param dolEntries              A list off fields to fill in the Data Object List (DOL).
   * @param isPrimary               A flag to know if the AID Data belongs to a primary AID or not.
   * @throws MChipProfileException thrown in case an error is identified in the profile
   */
  public AidSpecificContactlessPaymentData(final byte[] paymentFciData,
      final byte[] gpoResponseData, final byte[]  cvrMaskAndData,
      final byte[] aidData, final byte[] declineConditionsData,
      final byte[] declineConditionsOnPpms,
      final List<DolEntry> dolEntries, final boolean isPrimary)
      throws MChipProfileException {
    // The FCI and both GPO responses are built before any check below, so their parsing errors are
    // reported ahead of a missing CVR mask or AID.
    mPaymentFci = new PaymentFci(paymentFciData, dolEntries);
    mGpoResponse = new GpoResponse(gpoResponseData, false);
    // The same GPO bytes are parsed a second time with the flag set, giving the variant that
    // forces Magstripe.
    mGpoResponseForceMagstripe = new GpoResponse(gpoResponseData, true);

    // The CVR mask is required only for the alternate AID. Primary AID data may leave it null, so
    // getCvrMaskAnd() can return null for the primary.
    if (cvrMaskAndData == null && !isPrimary) {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_CVR_MASK_IN_PROFILE);
    }

    // The AID is required for both primary and alternate data.
    if (aidData == null) {
      throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_AID_IN_PROFILE);
    }
    mAid = MChipByteArray.of(aidData);

    // Both sets of decline conditions are optional. Their getters return null when absent.
    if (declineConditionsData != null) {
      mDeclineConditions = MChipByteArray.of(declineConditionsData);
    }
    if (declineConditionsOnPpms != null) {
      mDeclineConditionsOnPpms = MChipByteArray.of(declineConditionsOnPpms);
    }
    if (cvrMaskAndData != null) {
      mCvrMaskAnd = MChipByteArray.of(cvrMaskAndData);
    }
  }

  /**
   * Get the Payment FCI to be used in the SELECT response to a contactless application SELECT
   * request.
   *
   * @return the Payment FCI to be used in the SELECT response to a contactless application
   *         SELECT request.
   */
  public PaymentFci getPaymentFci() {
    return mPaymentFci;
  }

  /**
   * Get the GPO response to be returned to the terminal.
   *
   * @return the GPO response to be returned to the terminal.
   */
  public GpoResponse getGpoResponse() {
    return mGpoResponse;
  }

  /**
   * Get the GPO response which forces the use of Magstripe.
   *
   * @return the GPO modified response to be returned to the terminal in case of Magstripe
   *         payment is forced.
   */
  public GpoResponse getGpoResponseForceMagstripe() {
    return mGpoResponseForceMagstripe;
  }

  /**
   * Get the bitmap used to force individual CVR bits to ‘0’, hiding a CVM and/or decline reason.
   *
   * @return the bitmap used to force individual CVR bits to ‘0’, hiding a CVM and/or decline
   *         reason.
   */
  public MChipByteArray getCvrMaskAnd() {
    return mCvrMaskAnd;
  }

  /**
   * Get the Application Identifier associated with this data.
   *
   * @return The Application Identifier associated with this data.
   */
  public MChipByteArray getAid() {
    return mAid;
  }

  /**
   * Get the bitmap used to decline transactions.
   *
   * @return the bitmap used to decline transactions.
   */
  public MChipByteArray getDeclineConditions() {
    return mDeclineConditions;
  }

  /**
   * Get the bitmap used to decline transactions on PPMS.
   *
   * @return the bitmap used to decline transactions on PPMS.
   */
  public MChipByteArray getDeclineConditionsOnPpms() {
    return mDeclineConditionsOnPpms;
  }

}
