/*
 * Flexjson mapping of a card's contactless section as kept on the device; each @JSON name is the
 * key used both to write and to read, so renaming one stops data already stored from being read
 * back into that field.
 */
package com.sylatix.mpsdk.card.profile.sdk;

import flexjson.JSON;

/**
 * Stored form of a card's contactless data; byte values as hex, the ICC private key encrypted
 * with the local data encryption key.
 */
public class CardContactlessPaymentDataJson {

    @JSON(name = "aid")
    public String aid;
    @JSON(name = "ppseFci")
    public String ppseFci;
    @JSON(name = "paymentFci")
    public String paymentFci;
    @JSON(name = "gpoResponse")
    public String gpoResponse;
    /**
     * Kept as an int here, whereas ContactlessPaymentDataV1Json holds the same key as a hex
     * String, so the value has to be converted between the two forms.
     */
    @JSON(name = "cdol1RelatedDataLength")
    public int cdol1RelatedDataLength;
    @JSON(name = "issuerApplicationData")
    public String issuerApplicationData;
    @JSON(name = "pinIvCvc3Track2")
    public String pinIvCvc3Track2;
    /**
     * One hex String for the whole encrypted key, unlike the per-component
     * IccPrivateKeyCrtComponentsJson object of the version 1 profile.
     */
    @JSON(name = "iccPrivateKeyCrtComponents")
    public String iccPrivateKeyCrtComponents;
    @JSON(name = "ciacDecline")
    public String ciacDecline;
    @JSON(name = "ciacDeclineOnPpms")
    public String ciacDeclineOnPpms;
    @JSON(name = "cvrMaskAnd")
    public String cvrMaskAnd;
    @JSON(name = "cvmModel")
    public String cvmModel;
    @JSON(name = "umdGeneration")
    public String umdGeneration;
    @JSON(name = "isTransitSupported")
    public boolean isTransitSupported;
    @JSON(name = "isUsAipMaskingSupported")
    public boolean isUsAipMaskingSupported;
    @JSON(name = "alternateContactlessPaymentData")
    public CardAlternateContactlessPaymentDataJson alternateContactlessPaymentData;
    @JSON(name = "track1ConstructionData")
    public CardTrackConstructionDataJson track1ConstructionData;
    @JSON(name = "track2ConstructionData")
    public CardTrackConstructionDataJson track2ConstructionData;
    @JSON(name = "records")
    public CardRecordsJson[] records;
}
