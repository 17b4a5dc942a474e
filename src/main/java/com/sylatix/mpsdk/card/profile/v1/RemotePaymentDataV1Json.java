/*
 * Holds the remote payment part of a version 1 profile, which DigitizedCardProfileV1Json reaches
 * through MppLiteModule.remotePaymentData. flexjson fills each public string by its @JSON key; the
 * class has no logic of its own.
 */
package com.sylatix.mpsdk.card.profile.v1;

import flexjson.JSON;

/**
 * Remote payment data of a version 1 card profile; byte values as hex.
 */
public class RemotePaymentDataV1Json {

    @JSON(name = "aip")
    public String aip;
    @JSON(name = "applicationExpiryDate")
    public String applicationExpiryDate;
    @JSON(name = "panSequenceNumber")
    public String panSequenceNumber;
    @JSON(name = "track2Equivalent")
    public String track2Equivalent;
    @JSON(name = "issuerApplicationData")
    public String issuerApplicationData;
    @JSON(name = "ciacDecline")
    public String ciacDecline;
    @JSON(name = "cvrMaskAnd")
    public String cvrMaskAnd;
}
