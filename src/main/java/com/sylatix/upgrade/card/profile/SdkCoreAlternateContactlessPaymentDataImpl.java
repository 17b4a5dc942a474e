/*
 * Holds a serializable snapshot of alternate contactless payment data: the constructor reads five
 * byte-array values from any AlternateContactlessPaymentData once, and each getter returns the
 * stored value unchanged.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData;

import java.io.Serializable;

/**
 * Implementation of component interface: AlternateContactlessPaymentData
 *
 */
public class SdkCoreAlternateContactlessPaymentDataImpl implements AlternateContactlessPaymentData, Serializable {

    /**
     * Earlier stored instances are read back against this value, so changing it makes them fail
     * with InvalidClassException.
     */
    private static final long serialVersionUID = -368655353379069289L;
    private byte[] aid;
    private byte[] paymentFci;
    private byte[] gpoResponse;
    private byte[] ciacDecline;
    private byte[] cvrMaskAnd;

    public SdkCoreAlternateContactlessPaymentDataImpl(AlternateContactlessPaymentData alternateContactlessPaymentData) {
        super();
        // Each field keeps the reference the source getter returns, with no copy made here, and a
        // null argument throws NullPointerException.
        this.aid = alternateContactlessPaymentData.getAid();
        this.paymentFci = alternateContactlessPaymentData.getPaymentFci();
        this.gpoResponse = alternateContactlessPaymentData.getGpoResponse();
        this.ciacDecline = alternateContactlessPaymentData.getCiacDecline();
        this.cvrMaskAnd = alternateContactlessPaymentData.getCvrMaskAnd();
    }

    @Override
    public byte[] getAid() {
        return aid;
    }

    @Override
    public byte[] getPaymentFci() {
        return paymentFci;
    }

    @Override
    public byte[] getGpoResponse() {
        return gpoResponse;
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
