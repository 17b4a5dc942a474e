/*
 * Holds the contactless part of a version 2 profile, which flexjson fills through
 * DigitizedCardProfileV2Json.contactlessPaymentData. Its fields share their names with the getters
 * of ContactlessPaymentData, but here they hold JSON text, numbers and nested JSON objects where
 * that interface returns byte arrays, enums and SDK types. The class has no logic of its own.
 */
package com.sylatix.mpsdk.card.profile.v2;

import com.sylatix.mpsdk.card.profile.AlternateContactlessPaymentDataJson;
import com.sylatix.mpsdk.card.profile.IccPrivateKeyCrtComponentsJson;
import com.sylatix.mpsdk.card.profile.RecordsJson;
import com.sylatix.mpsdk.card.profile.sdk.CardTrackConstructionDataJson;

import flexjson.JSON;

/**
 * Contactless data of a version 2 card profile; byte values as hex, the settings as the names of
 * the SDK's enums (CardCvmModel, CardUmdConfig).
 */
public class ContactlessPaymentDataV2Json {

    @JSON(name = "aid")
    public String aid;
    @JSON(name = "ppseFci")
    public String ppseFci;
    @JSON(name = "paymentFci")
    public String paymentFci;
    @JSON(name = "gpoResponse")
    public String gpoResponse;
    /**
     * A plain JSON number, unlike the hex byte strings around it.
     */
    @JSON(name = "cdol1RelatedDataLength")
    public int cdol1RelatedDataLength;
    @JSON(name = "issuerApplicationData")
    public String issuerApplicationData;
    @JSON(name = "pinIvCvc3Track2")
    public String pinIvCvc3Track2;
    @JSON(name = "ciacDecline")
    public String ciacDecline;
    @JSON(name = "ciacDeclineOnPpms")
    public String ciacDeclineOnPpms;
    @JSON(name = "cvrMaskAnd")
    public String cvrMaskAnd;
    /**
     * Holds the name of a CardCvmModel constant, for example "CDCVM_ALWAYS".
     */
    @JSON(name = "cvmModel")
    public String cvmModel;
    /**
     * Holds the name of a CardUmdConfig constant, for example "ALWAYS_GENERATE_VALID_UMD".
     */
    @JSON(name = "umdGeneration")
    public String umdGeneration;
    /**
     * Both flags are primitives, so unlike the nested objects below they are never null.
     */
    @JSON(name = "isTransitSupported")
    public boolean isTransitSupported;
    @JSON(name = "isUsAipMaskingSupported")
    public boolean isUsAipMaskingSupported;
    /**
     * A nested JSON object, not a hex string; ContactlessPaymentData returns this value as
     * LocalDekEncryptedData.
     */
    @JSON(name = "iccPrivateKeyCrtComponents")
    public IccPrivateKeyCrtComponentsJson iccPrivateKeyCrtComponents;
    @JSON(name = "alternateContactlessPaymentData")
    public AlternateContactlessPaymentDataJson alternateContactlessPaymentData;
    /**
     * Both tracks use the same CardTrackConstructionDataJson type.
     */
    @JSON(name = "track1ConstructionData")
    public CardTrackConstructionDataJson track1ConstructionData;
    @JSON(name = "track2ConstructionData")
    public CardTrackConstructionDataJson track2ConstructionData;
    /**
     * An array here, while ContactlessPaymentData returns List<Records>.
     */
    @JSON(name = "records")
    public RecordsJson[] records;
}
