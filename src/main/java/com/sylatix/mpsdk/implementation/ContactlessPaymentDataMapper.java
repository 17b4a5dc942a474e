/*
 * Converts the SDK's componentinterface ContactlessPaymentData into the engine's walletprofile
 * ContactlessPaymentData. The first public method returns null for null input, maps the UMD
 * generation and CVM model enums by constant name, then hands off to the second method. The second
 * method returns an anonymous adapter that holds a reference to the source object, so most getters
 * read the source at call time and nothing is copied up front. Along the way, record SFIs are
 * shifted, a Maestro AID turns off US AIP masking, and the validity flags check presence and byte
 * lengths of source fields.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletprofile.AlternateContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.Record;
import com.sylatix.mchipengine.walletinterface.walletprofile.TrackConstructionData;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactlessPaymentDataMapper {

    /**
     * Hex text of the AID that isMaestroCard compares against; only a whole-AID match counts, not
     * a prefix.
     */
    private static final String MAESTRO_AID = "A0000000043060";

    /**
     * Instance of LogUtils to log messages.
     */
    private static LogUtils sLogUtils =
            LogUtils.getInstance("SDK | " + ContactlessPaymentDataMapper.class.getName());

    /**
     * Returns the ContactlessPaymentData that can be used by the SDK's CardProfile from a
     * ContactlessPaymentData that was obtained from the application's remote management extension.
     *
     * @param contactlessPaymentData the ContactlessPaymentData to map
     * @param isEmvOnlyModeEnabled Flag indicating if the SDK is operational in EMV only mode or not
     * @return the ContactlessPaymentData to pass to the SDK's CardProfile when creating it
     */
    public static ContactlessPaymentData createContactlessProfileDataFrom(
            final com.sylatix.mpsdk.componentinterface.ContactlessPaymentData
                    contactlessPaymentData, boolean isEmvOnlyModeEnabled) {
        sLogUtils.beginLog("createContactlessProfileDataFrom");

        // A null source gives a null result before either enum is read, and the end log is still
        // written so begin and end entries pair up.
        if (null == contactlessPaymentData) {
            sLogUtils.debugLog("contactlessPaymentData = null");
            sLogUtils.endLog("createContactlessProfileDataFrom");
            return null;
        }
        // Starts at the default so a source constant with no case below falls back to
        // GENERATE_VALID_UMD_ON_CDCVM; a null from getUmdGeneration would make the switch throw
        // NullPointerException.
        UmdGeneration hostUmdConfig = UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM;
        // The source and engine enums are different types, so each constant is mapped by matching
        // name.
        switch (contactlessPaymentData.getUmdGeneration()) {
            case GENERATE_VALID_UMD_ON_CDCVM:
                hostUmdConfig = UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM;
                break;
            case ALWAYS_GENERATE_RANDOM_UMD:
                hostUmdConfig = UmdGeneration.ALWAYS_GENERATE_RANDOM_UMD;
                break;
            case ALWAYS_GENERATE_VALID_UMD:
                hostUmdConfig = UmdGeneration.ALWAYS_GENERATE_VALID_UMD;
                break;
            default:
                break;
        }
        // As with UMD generation, an unmatched source constant leaves CDCVM_ALWAYS in place.
        CvmModel cdCvmModel = CvmModel.CDCVM_ALWAYS;
        switch (contactlessPaymentData.getCvmModel()) {
            case CDCVM_ALWAYS:
                cdCvmModel = CvmModel.CDCVM_ALWAYS;
                break;
            case CARD_LIKE:
                cdCvmModel = CvmModel.CARD_LIKE;
                break;
            case FLEXIBLE_CDCVM:
                cdCvmModel = CvmModel.FLEXIBLE_CDCVM;
                break;
            default:
                break;
        }
        // The transit flag comes straight from the source here; the overload takes it as a
        // parameter so callers can set it independently.
        ContactlessPaymentData profileData = ContactlessPaymentDataMapper
                .createContactlessProfileDataFrom(contactlessPaymentData, hostUmdConfig,
                        cdCvmModel, contactlessPaymentData.isTransitSupported(), isEmvOnlyModeEnabled);
        sLogUtils.endLog("createContactlessProfileDataFrom");
        return profileData;
    }

    /**
     * Returns the ContactlessPaymentData that can be used by the SDK's CardProfile from a
     * ContactlessPaymentData that was obtained from the application's remote management extension
     * and provided host configuration for UMD generation.
     *
     * @param contactlessPaymentData the ContactlessPaymentData to map
     * @param hostUmdConfig          enum indicating the scenarios for UMD generation
     * @param cdCvmModel             enum indicating the CD-CVM model that applies to contactless
     *                               payment applications
     * @param isTransitSupported     boolean indicating the transport support
     * @param isEmvOnlyModeEnabled Flag indicating if the SDK is operational in EMV only mode or not
     * @return the ContactlessPaymentData to pass to the SDK's CardProfile when creating it
     */
    public static ContactlessPaymentData createContactlessProfileDataFrom(
            final com.sylatix.mpsdk.componentinterface.ContactlessPaymentData
                    contactlessPaymentData, final UmdGeneration hostUmdConfig,
            final CvmModel cdCvmModel, final boolean isTransitSupported, boolean isEmvOnlyModeEnabled) {
        sLogUtils.beginLog("createContactlessProfileDataFrom");
        sLogUtils.debugLog("hostUmdConfig= " + hostUmdConfig);
        sLogUtils.debugLog("cdCvmModel= " + cdCvmModel);
        sLogUtils.debugLog("isTransitSupported= " + isTransitSupported);

        // The adapter captures the source and the three settings; those settings are fixed at
        // creation, while the other getters read the source anew on each call.
        final ContactlessPaymentData profileData = new ContactlessPaymentData() {
            @Override
            public byte[] getPpseFci() {
                return contactlessPaymentData.getPpseFci();
            }

            @Override
            public byte[] getGpoResponse() {
                return contactlessPaymentData.getGpoResponse();
            }

            @Override
            public byte[] getPaymentFci() {
                return contactlessPaymentData.getPaymentFci();
            }

            @Override
            public TrackConstructionData getTrack1ConstructionData() {
                // Neither track construction object is supplied by this mapping; both getters
                // always return null.
                return null;
            }

            @Override
            public TrackConstructionData getTrack2ConstructionData() {
                return null;
            }

            @Override
            public byte[] getCdol1RelatedDataLength() {
                // The int length is cast to one byte, keeping only its low 8 bits: 45 becomes
                // 0x2D, and 300 (0x12C) would become 0x2C.
                return MChipByteArray.of((byte) contactlessPaymentData
                        .getCdol1RelatedDataLength()).getBytes();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return contactlessPaymentData.getCvrMaskAnd();
            }

            @Override
            public byte[] getDeclineConditions() {
                // The engine's decline conditions are the source's CIAC decline bytes; the PPMS
                // variant below follows the same pattern.
                return contactlessPaymentData.getCiacDecline();
            }

            @Override
            public byte[] getDeclineConditionsOnPpms() {
                return contactlessPaymentData.getCiacDeclineOnPpms();
            }

            @Override
            public byte[] getAid() {
                return contactlessPaymentData.getAid();
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return contactlessPaymentData.getIssuerApplicationData();
            }

            @Override
            public byte[] getPinIvCvc3Track2() {
                return contactlessPaymentData.getPinIvCvc3Track2();
            }

            @Override
            public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                // A new wrapper is built on each call, and each of its getters fetches the
                // source's alternate data again when called.
                return new AlternateContactlessPaymentData() {
                    @Override
                    public byte[] getPaymentFci() {
                        return contactlessPaymentData.getAlternateContactlessPaymentData()
                                .getPaymentFci();
                    }

                    @Override
                    public byte[] getGpoResponse() {
                        return contactlessPaymentData.getAlternateContactlessPaymentData()
                                .getgpoResponse();
                    }

                    @Override
                    public byte[] getCvrMaskAnd() {
                        return contactlessPaymentData.getAlternateContactlessPaymentData()
                                .getCvrMaskAnd();
                    }

                    @Override
                    public byte[] getDeclineConditions() {
                        return contactlessPaymentData.getAlternateContactlessPaymentData()
                                .getCiacDecline();
                    }

                    @Override
                    public byte[] getDeclineConditionsOnPpms() {
                        // Always an empty array; this value is not taken from the source.
                        return new byte[0];
                    }

                    @Override
                    public byte[] getAid() {
                        return contactlessPaymentData.getAlternateContactlessPaymentData()
                                .getAid();
                    }

                };
            }

            @Override
            public List<Record> getRecords() {
                // A fresh list is built on each call, with one Record per source record in source
                // order, each reading its source record lazily.
                List<Record> recordList = new ArrayList<>();
                for (final Records record : contactlessPaymentData.getRecords()) {
                    recordList.add(new Record() {

                        // The source SFI is rendered as hex and parsed back to an int, then
                        // shifted right three bits: a source byte 0x0C parses to 12, and 12 >> 3
                        // gives 1.
                        @Override
                        public byte getSfi() {
                            // Shift right by 3 places before passing it into the Profile.
                            int originalSfi = Integer.parseInt((ByteArray.of(record.getSfi())
                                    .toHexString()), 16);
                            // The cast to byte happens before the shift, so a value of 0x80 or
                            // more is negative and the arithmetic shift keeps its sign bits; for
                            // example, 0x8C gives 0xF1.
                            byte shiftedSfiMask = (byte) ((byte) originalSfi >> 3);
                            return shiftedSfiMask;
                        }

                        @Override
                        public byte getRecordNumber() {
                            return record.getRecordNumber();
                        }

                        @Override
                        public byte[] getRecordValue() {
                            return record.getRecordValue();
                        }
                    });
                }
                return recordList;
            }

            @Override
            public boolean isUsAipMaskSupported() {
                // A Maestro AID forces masking off regardless of the source flag; any other AID
                // uses the source value.
                if (isMaestroCard(contactlessPaymentData.getAid())) {
                    return false;
                } else {
                    return contactlessPaymentData.isUsAipMaskingSupported();
                }
            }

            @Override
            public boolean isMagstripeDataValid() {
                // Valid only outside EMV-only mode and when the PIN IV CVC3 track 2 value is
                // exactly 2 bytes; null or 3 bytes gives false, and the null check runs first so
                // length is never read on null.
                return !isEmvOnlyModeEnabled && null != contactlessPaymentData.getPinIvCvc3Track2()
                        && 2 == contactlessPaymentData.getPinIvCvc3Track2().length;
            }

            @Override
            public boolean isPrimaryAidMchipDataValid() {
                // The class name is required because the adapter has its own method with this
                // name; an unqualified call would search only the adapter and fail to match the
                // one-argument form.
                return ContactlessPaymentDataMapper.isPrimaryAidMchipDataValid(contactlessPaymentData);
            }

            @Override
            public boolean isAlternateAidMchipDataValid() {
                // The alternate AID is valid only when the primary checks pass and the alternate
                // data exists with a CVR mask AND of exactly 6 bytes.
                return ContactlessPaymentDataMapper.isPrimaryAidMchipDataValid(contactlessPaymentData)
                        && null != contactlessPaymentData.getAlternateContactlessPaymentData()
                        && null != contactlessPaymentData.getAlternateContactlessPaymentData()
                        .getCvrMaskAnd()
                        && 6 == contactlessPaymentData.getAlternateContactlessPaymentData()
                        .getCvrMaskAnd().length;
            }

            // This flag and the next two getters return the values passed in when the adapter was
            // created, not live source data.
            @Override
            public boolean isTransitSupported() {
                return isTransitSupported;
            }

            @Override
            public UmdGeneration getHostUmdConfig() {
                return hostUmdConfig;
            }

            @Override
            public CvmModel getCdCvmModel() {
                return cdCvmModel;
            }

        };
        sLogUtils.endLog("createContactlessProfileDataFrom");
        return profileData;
    }

    /**
     * Compares the whole AID as hex text against MAESTRO_AID.
     */
    private static boolean isMaestroCard(final byte[] aid) {
        sLogUtils.beginLog("isMaestroCard");
        // equalsIgnoreCase lets upper- or lower-case hex output match the constant.
        final String maestroCardAid = MChipByteArray.of(aid).toHexString();
        sLogUtils.debugLog("maestroCardAid= " + maestroCardAid);
        boolean isMaestroCard = maestroCardAid.equalsIgnoreCase(MAESTRO_AID);
        sLogUtils.debugLog("isMaestroCard= " + isMaestroCard);
        sLogUtils.endLog("isMaestroCard");
        return isMaestroCard;
    }

    /**
     * Shared by both the primary and alternate validity getters, so tightening it affects both
     * results.
     */
    private static boolean isPrimaryAidMchipDataValid(
        final com.sylatix.mpsdk.componentinterface.ContactlessPaymentData contactlessPaymentData) {
        sLogUtils.beginLog("isPrimaryAidMchipDataValid");
        // All four conditions must hold: CDOL1 length of at least 45, issuer application data of
        // exactly 18 bytes, and ICC private key CRT components present. A length of 44 fails
        // whatever the rest, and each null test precedes its length read.
        boolean result = 45 <= contactlessPaymentData.getCdol1RelatedDataLength()
                && null != contactlessPaymentData.getIssuerApplicationData()
                && 18 == contactlessPaymentData.getIssuerApplicationData().length
                && null != contactlessPaymentData.getIccPrivateKeyCrtComponents();
        sLogUtils.debugLog("isPrimaryAidMchipDataValid= " + result);
        sLogUtils.endLog("isPrimaryAidMchipDataValid");
        return result;
    }
}
