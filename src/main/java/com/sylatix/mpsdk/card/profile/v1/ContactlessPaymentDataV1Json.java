/*
 * Flexjson mapping of the contactless section of a version 1 CMS-D profile, built from the shared
 * RecordsJson, AlternateContactlessPaymentDataJson and IccPrivateKeyCrtComponentsJson types.
 * Compared with CardContactlessPaymentDataJson it has no fields for cvmModel, umdGeneration, the
 * transit and US AIP masking flags or the two track construction data.
 */
package com.sylatix.mpsdk.card.profile.v1;

import com.sylatix.mpsdk.card.profile.AlternateContactlessPaymentDataJson;
import com.sylatix.mpsdk.card.profile.IccPrivateKeyCrtComponentsJson;
import com.sylatix.mpsdk.card.profile.RecordsJson;

import flexjson.JSON;

/**
 * Contactless data of a version 1 card profile; byte values as hex.
 */
public class ContactlessPaymentDataV1Json {

    @JSON(name = "aid")
    public String aid;
    @JSON(name = "ppseFci")
    public String ppseFci;
    @JSON(name = "paymentFci")
    public String paymentFci;
    @JSON(name = "gpoResponse")
    public String gpoResponse;
    /** Hex, like the other values. */
    @JSON(name = "cdol1RelatedDataLength")
    public String cdol1RelatedDataLength;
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
     * A nested object with u, p, q, dp and dq each encrypted separately, whereas
     * CardContactlessPaymentDataJson stores the key as one String.
     */
    @JSON(name = "iccPrivateKeyCrtComponents")
    public IccPrivateKeyCrtComponentsJson iccPrivateKeyCrtComponents;
    @JSON(name = "alternateContactlessPaymentData")
    public AlternateContactlessPaymentDataJson alternateContactlessPaymentData;
    @JSON(name = "records")
    public RecordsJson[] records;
}
