/*
 * Copies the seven remote payment values from any RemotePaymentData into a serializable SdkCore
 * object. Each array the source getter returns is stored, and the matching getter hands the same
 * reference back. Nothing here is optional, so nothing is rewrapped or null-checked.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.RemotePaymentData;

import java.io.Serializable;

/**
 * Implementation of component interface: RemotePaymentData
 */
public class SdkCoreRemotePaymentDataImpl implements RemotePaymentData, Serializable {

    /**
     * Part of the stored profile format together with the field names, so changing it breaks
     * reading stored profiles.
     */
    private static final long serialVersionUID = 183268612100461193L;
    private byte[] aip;
    private byte[] applicationExpiryDate;
    private byte[] panSequenceNumber;
    private byte[] track2Equivalent;
    private byte[] issuerApplicationData;
    private byte[] ciacDecline;
    private byte[] cvrMaskAnd;

    /**
     * A null argument throws NullPointerException. Null values from the source getters are kept as
     * null.
     */
    public SdkCoreRemotePaymentDataImpl(RemotePaymentData remotePaymentData) {
        super();
        this.aip = remotePaymentData.getAip();
        this.applicationExpiryDate = remotePaymentData.getApplicationExpiryDate();
        this.panSequenceNumber = remotePaymentData.getPanSequenceNumber();
        this.track2Equivalent = remotePaymentData.getTrack2Equivalent();
        this.issuerApplicationData = remotePaymentData.getIssuerApplicationData();
        this.ciacDecline = remotePaymentData.getCiacDecline();
        this.cvrMaskAnd = remotePaymentData.getCvrMaskAnd();
    }

    @Override
    public byte[] getAip() {
        return aip;
    }

    @Override
    public byte[] getApplicationExpiryDate() {
        return applicationExpiryDate;
    }

    @Override
    public byte[] getPanSequenceNumber() {
        return panSequenceNumber;
    }

    @Override
    public byte[] getTrack2Equivalent() {
        return track2Equivalent;
    }

    @Override
    public byte[] getIssuerApplicationData() {
        return issuerApplicationData;
    }

    @Override
    public byte[] getCiacDecline() {
        return ciacDecline;
    }

    @Override
    public byte[] getCvrMaskAnd() {
        return cvrMaskAnd;
    }
}
