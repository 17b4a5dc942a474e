/*
 * Copies contactless payment data into a serializable SdkCore form. The constructor reads every
 * value from the source once. Byte arrays are stored exactly as the source getters return them,
 * while the ICC key, the alternate data and each record are rewrapped in their SdkCore
 * implementations so the serialized graph holds only those classes. Getters return the stored
 * references, so a caller that changes a returned array changes this object too.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.IccPrivateKeyCrtComponents;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records;

import java.io.Serializable;

/**
 * Implementation of component interface: ContactlessPaymentData. Records are kept as an array of
 * SdkCoreRecordsImpl, the only collection type SdkCoreProfileObjectInputStream admits.
 */
public class SdkCoreContactlessPaymentDataImpl implements ContactlessPaymentData, Serializable {

    /**
     * Part of the stored profile format, like the field names below, so changing either breaks
     * reading profiles already serialized.
     */
    private static final long serialVersionUID = -8092621596437595747L;
    private byte[] aid;
    private byte[] ppseFci;
    private byte[] paymentFci;
    private byte[] gpoResponse;
    private int cdol1RelatedDataLength;
    private byte[] ciacDecline;
    private byte[] cvrMaskAnd;
    private byte[] ciacDeclineOnPpms;
    private byte[] issuerApplicationData;
    private IccPrivateKeyCrtComponents iccPrivateKeyCrtComponents;
    private byte[] pinIvCvc3Track2;
    private AlternateContactlessPaymentData alternateContactlessPaymentData;
    /**
     * Declared as the concrete SdkCore array type, though getRecords hands it out as Records[].
     */
    private SdkCoreRecordsImpl[] records;

    /**
     * Alternate contactless data is optional and stays null without it; so do the ICC key and
     * the records when the source has none.
     */
    public SdkCoreContactlessPaymentDataImpl(ContactlessPaymentData contactlessPaymentData) {
        super();
        // Byte arrays are not copied here, so the source and this object share whatever array each
        // getter returns.
        this.aid = contactlessPaymentData.getAid();
        this.ppseFci = contactlessPaymentData.getPpseFci();
        this.paymentFci = contactlessPaymentData.getPaymentFci();
        this.gpoResponse = contactlessPaymentData.getGpoResponse();
        // Copied as an int with no range check.
        this.cdol1RelatedDataLength = contactlessPaymentData.getCdol1RelatedDataLength();
        this.ciacDecline = contactlessPaymentData.getCiacDecline();
        this.cvrMaskAnd = contactlessPaymentData.getCvrMaskAnd();
        this.ciacDeclineOnPpms = contactlessPaymentData.getCiacDeclineOnPpms();
        this.issuerApplicationData = contactlessPaymentData.getIssuerApplicationData();
        // Each getter in these checks is called twice, once to test and once to wrap, so a source
        // that returns a new object per call has its second result wrapped.
        if (contactlessPaymentData.getIccPrivateKeyCrtComponents() != null) {
            this.iccPrivateKeyCrtComponents = new SdkCoreIccPrivateKeyCrtComponentsImpl(contactlessPaymentData.getIccPrivateKeyCrtComponents());
        }
        this.pinIvCvc3Track2 = contactlessPaymentData.getPinIvCvc3Track2();
        if (contactlessPaymentData.getAlternateContactlessPaymentData() != null) {
            this.alternateContactlessPaymentData = new SdkCoreAlternateContactlessPaymentDataImpl(contactlessPaymentData.getAlternateContactlessPaymentData());
        }
        // Read once into a local so the length and the elements come from the same array.
        Records[] sourceRecords = contactlessPaymentData.getRecords();
        if (sourceRecords != null) {
            // An empty source array gives an empty array here, not null. For example, three source
            // records give a length-3 array whose slot i wraps source record i, which keeps their
            // order.
            this.records = new SdkCoreRecordsImpl[sourceRecords.length];
            for (int i = 0; i < sourceRecords.length; i++) {
                // Each element goes to SdkCoreRecordsImpl as it is, including a null one.
                this.records[i] = new SdkCoreRecordsImpl(sourceRecords[i]);
            }
        }
    }

    @Override
    public byte[] getAid() {
        return aid;
    }

    @Override
    public byte[] getPpseFci() {
        return ppseFci;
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
    public int getCdol1RelatedDataLength() {
        return cdol1RelatedDataLength;
    }

    @Override
    public byte[] getCiacDecline() {
        return ciacDecline;
    }

    @Override
    public byte[] getCvrMaskAnd() {
        return cvrMaskAnd;
    }

    @Override
    public byte[] getCiacDeclineOnPpms() {
        return ciacDeclineOnPpms;
    }

    @Override
    public byte[] getIssuerApplicationData() {
        return issuerApplicationData;
    }

    @Override
    public IccPrivateKeyCrtComponents getIccPrivateKeyCrtComponents() {
        return iccPrivateKeyCrtComponents;
    }

    @Override
    public byte[] getPinIvCvc3Track2() {
        return pinIvCvc3Track2;
    }

    @Override
    public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
        return alternateContactlessPaymentData;
    }

    @Override
    public Records[] getRecords() {
        return records;
    }
}
