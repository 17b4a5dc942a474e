/*
 * QR payment profile values from MChipEngineProfile.getQrcProfileData, which is null when the card
 * has no QR support.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;

/**
 * QR payment profile data.
 */
public interface QrcData {

    byte[] getAid();

    byte[] getAip();

    byte[] getApplicationLabel();

    byte[] getThirdPartyData();

    /**
     * Only the last four PAN digits are held here, while CommonData.getPan gives the full PAN.
     */
    byte[] getLast4DigitsOfPan();

    byte[] getApplicationVersionNumber();

    byte[] getExpirationDate();

    byte[] getDeclineConditions();

    byte[] getDomainIdentifier();

    byte[] getIssuerUrl();

    byte[] getTokenRequestorId();

    byte[] getApplicationEffectiveDate();

    byte[] getLanguagePreference();

    byte[] getIssuerApplicationData();

    byte[] getTrack2EquivalentData();

    byte[] getPar();

    byte[] getPanSequenceNumber();

    CvmModel getCvmModel();

    UmdGeneration getUmdGeneration();

    /**
     * A single validity flag for the QR data as a whole, like the per-section validity flags of
     * ContactlessPaymentData.
     */
    boolean isQrcDataValid();
}
