package com.sylatix.mchipengine.walletinterface.walletprofile;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import java.util.List;

/**
 * Contactless profile data: PPSE and primary AID answers, records, magstripe data and risk
 * parameters. Byte arrays are the raw values of the EMV data objects.
 */
public interface ContactlessPaymentData {

    byte[] getPpseFci();

    byte[] getGpoResponse();

    byte[] getPaymentFci();

    TrackConstructionData getTrack1ConstructionData();

    TrackConstructionData getTrack2ConstructionData();

    byte[] getCdol1RelatedDataLength();

    byte[] getCvrMaskAnd();

    byte[] getDeclineConditions();

    byte[] getDeclineConditionsOnPpms();

    byte[] getAid();

    byte[] getIssuerApplicationData();

    byte[] getPinIvCvc3Track2();

    AlternateContactlessPaymentData getAlternateContactlessPaymentData();

    List<Record> getRecords();

    boolean isUsAipMaskSupported();

    boolean isMagstripeDataValid();

    boolean isPrimaryAidMchipDataValid();

    boolean isAlternateAidMchipDataValid();

    boolean isTransitSupported();

    UmdGeneration getHostUmdConfig();

    CvmModel getCdCvmModel();
}
