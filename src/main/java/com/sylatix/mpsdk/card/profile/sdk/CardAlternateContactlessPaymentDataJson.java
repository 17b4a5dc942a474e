package com.sylatix.mpsdk.card.profile.sdk;

import flexjson.JSON;

/**
 * Stored form of a card's alternate AID data; byte values as hex.
 */
public class CardAlternateContactlessPaymentDataJson {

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
