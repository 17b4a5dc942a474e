/*
 * Profile values for a remote payment, returned by MChipEngineProfile.getDsrpProfileData, which is
 * null when the card does not support DSRP.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;

/**
 * Remote payment (DSRP) profile data.
 */
public interface DsrpData {

    byte[] getIssuerApplicationData();

    byte[] getCvrMaskAnd();

    byte[] getExpirationDate();

    byte[] getTrack2EquivalentData();

    byte[] getAip();

    byte[] getPanSequenceNumber();

    byte[] getDeclineConditions();

    byte[] getPaymentAccountReference();

    UmdGeneration getHostUmdConfig();

    /**
     * Chooses between the V0 and V0_PLUS UCAF layouts.
     */
    UcafVersion getUcafVersion();

    CvmModel getCdCvmModel();
}
