package com.sylatix.mpsdk.card.profile.sdk;

import flexjson.JSON;

/**
 * Track construction data of a card; byte values as hex.
 */
public class CardTrackConstructionDataJson {

    @JSON(name = "nAtc")
    public String nAtc;
    @JSON(name = "pUnAtc")
    public String pUnAtc;
    @JSON(name = "pCvc3")
    public String pCvc3;
    @JSON(name = "trackData")
    public String trackData;
}
