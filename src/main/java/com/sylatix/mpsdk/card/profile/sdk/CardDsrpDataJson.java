/*
 * Flexjson mapping of a card's remote payment section as stored on the device; the @JSON names are
 * the stored keys and must stay stable for saved data to load.
 */
package com.sylatix.mpsdk.card.profile.sdk;

import flexjson.JSON;

/**
 * Stored form of a card's remote payment data; byte values as hex.
 */
public class CardDsrpDataJson {

    @JSON(name = "aip")
    public String aip;
    /**
     * Stored under expiryDate, while DsrpData and DsrpOutputData name it getExpirationDate.
     */
    @JSON(name = "expiryDate")
    public String expiryDate;
    @JSON(name = "panSequenceNumber")
    public String panSequenceNumber;
    @JSON(name = "track2EquivalentData")
    public String track2EquivalentData;
    @JSON(name = "issuerApplicationData")
    public String issuerApplicationData;
    @JSON(name = "par")
    public String par;
    @JSON(name = "ciacDecline")
    public String ciacDecline;
    @JSON(name = "cvrMaskAnd")
    public String cvrMaskAnd;
    @JSON(name = "ucafVersion")
    public String ucafVersion;
    @JSON(name = "umdGeneration")
    public String umdGeneration;
    @JSON(name = "cvmModel")
    public String cvmModel;
}
