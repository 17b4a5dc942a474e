package com.sylatix.mpsdk.componentinterface;

import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;

import java.util.List;

/**
 * Contactless (M/Chip) data of a card profile.
 */
public interface ContactlessPaymentData {

    byte[] getAid();

    byte[] getPpseFci();

    byte[] getPaymentFci();

    byte[] getGpoResponse();

    int getCdol1RelatedDataLength();

    byte[] getIssuerApplicationData();

    CardCvmModel getCvmModel();

    CardUmdConfig getUmdGeneration();

    byte[] getPinIvCvc3Track2();

    boolean isTransitSupported();

    boolean isUsAipMaskingSupported();

    /**
     * The ICC private key CRT components, encrypted with the local data encryption key.
     */
    LocalDekEncryptedData getIccPrivateKeyCrtComponents();

    AlternateContactlessPaymentData getAlternateContactlessPaymentData();

    List<Records> getRecords();

    TrackConstructionData getTrack1ConstructionData();

    TrackConstructionData getTrack2ConstructionData();

    byte[] getCiacDecline();

    byte[] getCiacDeclineOnPpms();

    byte[] getCvrMaskAnd();
}
