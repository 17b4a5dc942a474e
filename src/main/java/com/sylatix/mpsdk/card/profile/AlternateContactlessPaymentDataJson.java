package com.sylatix.mpsdk.card.profile;

import flexjson.JSON;

/**
 * Alternate AID data of a CMS-D card profile; byte values as hex.
 */
public class AlternateContactlessPaymentDataJson {

    @JSON(name = "aid")
    public String aid;
    @JSON(name = "paymentFci")
    public String paymentFci;
    @JSON(name = "gpoResponse")
    public String gpoResponse;
    @JSON(name = "ciacDecline")
    public String ciacDecline;
    @JSON(name = "cvrMaskAnd")
    public String cvrMaskAnd;
}
