/*
 * Builds a QrcData view of a card profile's contactless payment data for QR payments. Every record
 * is parsed into TLV maps once, up front, and a single parse failure makes the whole call return
 * null. The returned object answers record-based fields (expiry, effective date, track 2, PAR, PAN
 * sequence number) by searching those maps. FCI-based fields (application label, language
 * preference, third-party data) are parsed again from the payment FCI on every call, and a failure
 * there only logs and yields null for that field. Other fields come directly from the arguments,
 * are fixed constants, or are always null.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletprofile.QrcData;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QrcProfileDataMapper {

    private static LogUtils sLogUtils = LogUtils.getInstance("SDK | " + QrcProfileDataMapper.class.getName());

    /**
     * Tags are written as hex strings. They serve both as keys built with MChipByteArray.of and as
     * strings compared with toHexString in findValueForTag, so they must match that rendering
     * exactly.
     */
    private static final String APPLICATION_EXPIRY_DATE_TAG = "5F24";
    private static final String APPLICATION_EFFECTIVE_DATE_TAG = "5F25";
    private static final String TRACK2_EQUIVALENT_DATA_TAG = "57";
    private static final String PAR_TAG = "9F24";
    private static final String ISSUER_DISCRETIONARY_DATA = "BF0C";
    private static final String THIRD_PARTY_DATA_TAG = "9F6E";
    private static final String PAN_SEQUENCE_NUMBER_TAG = "5F34";
    private static final String FCI_TAG = "A5";
    private static final String APPLICATION_LABEL_TAG = "50";
    private static final String LANGUAGE_PREFERENCE_TAG = "5F2D";

    public static QrcData createQrcDataFrom(final String digitizedCardId, final ContactlessPaymentData contactlessPaymentData, final ProfileVersion cardProfileVersion, final CvmModel cvmModel) {

        // The digitized card id, profile version and CVM model are not checked here. They are only
        // captured by the returned object.
        if (null == contactlessPaymentData) return null;

        final List<Records> records = contactlessPaymentData.getRecords();
        final ArrayList<LinkedHashMap<MChipByteArray, TlvObject>> parsedRecords = new ArrayList<>();

        // Each record value is one outer TLV, and its value is split into child TLVs that form one
        // map per record, kept in record order. The first unparsable record aborts the whole
        // mapping, so no partially built QrcData is ever returned.
        for (Records record : records) {
            try {
                parsedRecords.add(TlvObject.parseMultipleTlvsFromBytes(TlvObject.parseBytes(record.getRecordValue()).getValue(), 0));
            } catch (InvalidTagException | InvalidInputException | InvalidLengthException e) {
                sLogUtils.errorLog(e, "Error in parsing Contactless Records Data for QR");
                return null;
            }
        }

        return new QrcData() {
            @Override
            public byte[] getAid() {
                return contactlessPaymentData.getAid();
            }

            @Override
            public byte[] getAip() {
                byte[] gpoResponse = contactlessPaymentData.getGpoResponse();
                // The AIP is read from bytes 4 and 5 of the GPO response. For a response beginning
                // 77 L 82 02, those are the two value bytes of tag 82. A response of 6 bytes or
                // fewer yields null.
                if (gpoResponse != null && gpoResponse.length > 6) {
                    return new byte[]{gpoResponse[4], gpoResponse[5]};
                }
                return null;
            }

            @Override
            public byte[] getApplicationLabel() {

                try {
                    // Three levels are parsed: the outer FCI TLV, its children, and then the
                    // children of A5. The label (tag 50) must sit directly inside A5. A missing A5
                    // or missing label returns null, just as a parse error does.
                    final TlvObject fciTag = TlvObject.parseBytes(contactlessPaymentData.getPaymentFci());
                    final LinkedHashMap<MChipByteArray, TlvObject> fci = TlvObject.parseMultipleTlvsFromBytes(fciTag.getValue(), 0);
                    final TlvObject a5Tag = fci.get(MChipByteArray.of(FCI_TAG));
                    if (null != a5Tag) {
                        final LinkedHashMap<MChipByteArray, TlvObject> signed = TlvObject.parseMultipleTlvsFromBytes(a5Tag.getValue(), 0);
                        final TlvObject applicationLabel = signed.get(MChipByteArray.of(APPLICATION_LABEL_TAG));
                        if (applicationLabel != null) {
                            return applicationLabel.getValue().getBytes();
                        }
                    }
                } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
                    sLogUtils.errorLog(e, "Error in parsing Application Label for QR");
                }

                return null;
            }

            @Override
            public byte[] getThirdPartyData() {

                try {
                    final TlvObject fciTag = TlvObject.parseBytes(contactlessPaymentData.getPaymentFci());
                    final LinkedHashMap<MChipByteArray, TlvObject> fci = TlvObject.parseMultipleTlvsFromBytes(fciTag.getValue(), 0);
                    final TlvObject a5Tag = fci.get(MChipByteArray.of(FCI_TAG));
                    if (null != a5Tag) {
                        // This path goes one level deeper than the label: A5, then BF0C, then
                        // 9F6E. A missing tag at any level gives null.
                        final LinkedHashMap<MChipByteArray, TlvObject> signed = TlvObject.parseMultipleTlvsFromBytes(a5Tag.getValue(), 0);
                        final TlvObject discretionaryData = signed.get(MChipByteArray.of(ISSUER_DISCRETIONARY_DATA));

                        if (discretionaryData != null) {
                            LinkedHashMap<MChipByteArray, TlvObject> parsedDiscretionaryData = TlvObject.parseMultipleTlvsFromBytes(discretionaryData.getValue(), 0);
                            final TlvObject thirdPartyData = parsedDiscretionaryData.get(MChipByteArray.of(THIRD_PARTY_DATA_TAG));
                            if (thirdPartyData != null) {
                                return thirdPartyData.getValue().getBytes();
                            }
                        }
                    }
                } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
                    sLogUtils.errorLog(e, "Error in parsing Third Party Data for QR");
                }

                return null;
            }

            @Override
            public byte[] getLast4DigitsOfPan() {
                // The value is derived from the digitized card id through the utility, not from
                // the PAN held in the records.
                return MChipByteArray.of(Utils.getLastFourDigitOfDevicePan(digitizedCardId)).getBytes();
            }

            @Override
            public byte[] getApplicationVersionNumber() {
                // A fixed value built from the hex string "0010". It does not depend on the
                // profile.
                return MChipByteArray.of("0010").getBytes();
            }

            @Override
            public byte[] getExpirationDate() {
                return findValueForTag(parsedRecords, APPLICATION_EXPIRY_DATE_TAG);
            }

            // Decline conditions, domain identifier, issuer URL and token requestor id are never
            // supplied; each getter returns null.
            @Override
            public byte[] getDeclineConditions() {
                return null;
            }

            @Override
            public byte[] getDomainIdentifier() {
                return null;
            }

            @Override
            public byte[] getIssuerUrl() {
                return null;
            }

            @Override
            public byte[] getTokenRequestorId() {
                return null;
            }

            @Override
            public byte[] getApplicationEffectiveDate() {
                return findValueForTag(parsedRecords, APPLICATION_EFFECTIVE_DATE_TAG);
            }

            @Override
            public byte[] getLanguagePreference() {

                try {
                    final TlvObject fciTag = TlvObject.parseBytes(contactlessPaymentData.getPaymentFci());
                    final LinkedHashMap<MChipByteArray, TlvObject> fci = TlvObject.parseMultipleTlvsFromBytes(fciTag.getValue(), 0);
                    final TlvObject a5Tag = fci.get(MChipByteArray.of(FCI_TAG));
                    if (null != a5Tag) {
                        final LinkedHashMap<MChipByteArray, TlvObject> signed = TlvObject.parseMultipleTlvsFromBytes(a5Tag.getValue(), 0);
                        // The language preference (5F2D) is looked up in A5 in the same way as the
                        // application label.
                        final TlvObject ltag = signed.get(MChipByteArray.of(LANGUAGE_PREFERENCE_TAG));
                        if (ltag != null) {
                            return ltag.getValue().getBytes();
                        }
                    }
                } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
                    sLogUtils.errorLog(e, "Error in parsing Language Preference for QR");
                }
                return null;
            }

            @Override
            public CvmModel getCvmModel() {
                return cvmModel;
            }

            @Override
            public UmdGeneration getUmdGeneration() {

                // V1 profiles ignore the payment data's setting and always generate a valid UMD.
                if (cardProfileVersion == ProfileVersion.V1) {
                    return UmdGeneration.ALWAYS_GENERATE_VALID_UMD;
                }

                // The payment data's enum is translated case by case into the engine's enum of the
                // same name.
                switch (contactlessPaymentData.getUmdGeneration()) {
                    case ALWAYS_GENERATE_RANDOM_UMD:
                        return UmdGeneration.ALWAYS_GENERATE_RANDOM_UMD;
                    case ALWAYS_GENERATE_VALID_UMD:
                        return UmdGeneration.ALWAYS_GENERATE_VALID_UMD;
                    case GENERATE_VALID_UMD_ON_CDCVM:
                        return UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM;
                }
                // Any value not covered by the switch falls back to generating a valid UMD only on
                // CDCVM.
                return UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM;

            }

            @Override
            public byte[] getIssuerApplicationData() {
                return contactlessPaymentData.getIssuerApplicationData();
            }

            @Override
            public byte[] getTrack2EquivalentData() {
                // Track 2, PAR and PAN sequence number all come from the pre-parsed records via
                // findValueForTag.
                return findValueForTag(parsedRecords, TRACK2_EQUIVALENT_DATA_TAG);
            }

            @Override
            public byte[] getPar() {
                return findValueForTag(parsedRecords, PAR_TAG);
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return findValueForTag(parsedRecords, PAN_SEQUENCE_NUMBER_TAG);
            }

            @Override
            public boolean isQrcDataValid() {
                // The data is reported valid whenever the object exists, even though individual
                // getters may return null.
                return true;
            }
        };
    }

    private static byte[] findValueForTag(ArrayList<LinkedHashMap<MChipByteArray, TlvObject>> record, String tag) {

        // Records are searched in order, and the first entry whose tag matches wins. If, say, 5F24
        // appears in both record 1 and record 3, the value from record 1 is returned. Only
        // top-level children of each record are searched.
        for (LinkedHashMap<MChipByteArray, TlvObject> map : record) {

            for (Map.Entry<MChipByteArray, TlvObject> entry : map.entrySet()) {

                // The match is exact string equality on the hex rendering of the tag, so the
                // result depends on how toHexString spells the key.
                if (entry.getKey().toHexString().equals(tag)) {
                    return entry.getValue().getValue().getBytes();
                }
            }
        }

        return null;
    }

}
