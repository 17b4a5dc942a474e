/*
 * Parses the JSON profile the 1.0 SDK stored into a tree of public-field classes that mirrors the
 * SdkCore profile interfaces. valueOf decodes the bytes as UTF-8 and lets flexjson fill each
 * nested class by matching JSON keys to field names. The result is plain data with no checks.
 */
package com.sylatix.upgrade.profile;

import flexjson.JSONDeserializer;

import java.nio.charset.StandardCharsets;

/**
 * Card profile as the 1.0 Mobile SDK stored it: the JSON of the profile received at
 * provisioning, binary values as hex strings. Only the fields the 1.1 SDK Core profile carries
 * are read; any other key is ignored.
 */
public class DigitizedCardProfile {

    /**
     * Keys absent from the JSON leave their field at the Java default: null for objects, 0 for
     * ints and false for booleans.
     */
    public String digitizedCardId;
    public int maximumPinTry;
    /**
     * Held as a String here, while the SdkCore profile returns the metadata as a byte array.
     */
    public String cardMetadata;
    public MppLiteModule mppLiteModule;
    public BusinessLogicModule businessLogicModule;

    /**
     * Parses the stored profile bytes, read as UTF-8 JSON. Malformed JSON throws flexjson's
     * JSONException.
     */
    public static DigitizedCardProfile valueOf(byte[] content) {
        // A null array throws NullPointerException. Bytes that are not valid UTF-8 are replaced
        // with U+FFFD instead of being rejected, so damaged input shows up only as a JSON error or
        // odd string values.
        return new JSONDeserializer<DigitizedCardProfile>()
                .deserialize(new String(content, StandardCharsets.UTF_8), DigitizedCardProfile.class);
    }

    public static class MppLiteModule {
        public CardRiskManagementData cardRiskManagementData;
        public ContactlessPaymentData contactlessPaymentData;
        public RemotePaymentData remotePaymentData;
    }

    public static class CardRiskManagementData {
        public String additionalCheckTable;
        public String crmCountryCode;
    }

    public static class ContactlessPaymentData {
        public String aid;
        public String ppseFci;
        public String paymentFci;
        public String gpoResponse;
        /**
         * Hex, e.g. "2B" for 43 bytes.
         */
        public String cdol1RelatedDataLength;
        public String ciacDecline;
        public String cvrMaskAnd;
        public String ciacDeclineOnPpms;
        public String issuerApplicationData;
        public IccPrivateKeyCrtComponents iccPrivateKeyCrtComponents;
        public String pinIvCvc3Track2;
        public AlternateContactlessPaymentData alternateContactlessPaymentData;
        /**
         * Array elements bind to Records by the same key-to-field matching.
         */
        public Records[] records;
    }

    public static class IccPrivateKeyCrtComponents {
        public String p;
        public String q;
        public String u;
        public String dp;
        public String dq;
    }

    public static class AlternateContactlessPaymentData {
        public String aid;
        public String paymentFci;
        public String gpoResponse;
        public String ciacDecline;
        public String cvrMaskAnd;
    }

    public static class Records {
        /**
         * An int here, where the SdkCore Records interface returns a byte; the SFI beside it stays
         * a string.
         */
        public int recordNumber;
        public String sfi;
        public String recordValue;
    }

    public static class RemotePaymentData {
        public String aip;
        public String applicationExpiryDate;
        public String panSequenceNumber;
        public String track2Equivalent;
        public String issuerApplicationData;
        public String ciacDecline;
        public String cvrMaskAnd;
    }

    public static class BusinessLogicModule {
        public int cvmResetTimeout;
        public int dualTapResetTimeout;
        /**
         * Both option sets use CvmIssuerOptions, and the JSON keys must read mChipCvmIssuerOptions
         * and magstripeCvmIssuerOptions to bind.
         */
        public CvmIssuerOptions mChipCvmIssuerOptions;
        public CvmIssuerOptions magstripeCvmIssuerOptions;
    }

    /**
     * Same flag set for the M/Chip and the magstripe options.
     */
    public static class CvmIssuerOptions {
        public boolean ackAlwaysRequiredIfCurrencyProvided;
        public boolean ackAlwaysRequiredIfCurrencyNotProvided;
        public boolean ackAutomaticallyResetByApplication;
        public boolean ackPreEntryAllowed;
        public boolean pinAlwaysRequiredIfCurrencyProvided;
        public boolean pinAlwaysRequiredIfCurrencyNotProvided;
        public boolean pinAutomaticallyResetByApplication;
        public boolean pinPreEntryAllowed;
    }
}
