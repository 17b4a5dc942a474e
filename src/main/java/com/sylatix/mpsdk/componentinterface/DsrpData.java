package com.sylatix.mpsdk.componentinterface;

/**
 * Remote payment (DSRP) data of a card profile.
 */
public interface DsrpData {

    byte[] getAip();

    byte[] getExpiryDate();

    byte[] getPanSequenceNumber();

    byte[] getTrack2EquivalentData();

    byte[] getIssuerApplicationData();

    CardCvmModel getCvmModel();

    CardUmdConfig getUmdGeneration();

    CardUcafVersion getUcafVersion();

    /**
     * Payment account reference; null when the profile has none.
     */
    byte[] getPar();

    byte[] getCiacDecline();

    byte[] getCvrMaskAnd();
}
