package com.sylatix.mchipengine.walletinterface.walletprofile;

/**
 * The card profile handed to the engine by the wallet, one per card. A section the card does not
 * support is null.
 */
public interface MChipEngineProfile {

    ContactlessPaymentData getContactlessProfileData();

    DsrpData getDsrpProfileData();

    QrcData getQrcProfileData();

    CommonData getCommonData();
}
