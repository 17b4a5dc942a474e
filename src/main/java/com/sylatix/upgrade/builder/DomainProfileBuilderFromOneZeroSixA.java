/*
 * Converts a 1.0.6a card profile, whose public fields hold hex strings and plain numbers, into the
 * 1.1 DigitizedCardProfile interfaces the upgrade reads. build returns a view over the profile
 * object; its module getters call the private build* helpers, which wrap each nested section in an
 * anonymous or shared view, and bytes converts each hex value. Nothing is cached, so every getter
 * call creates new wrappers and reads the fields as they are at that moment. Because of this, wipe
 * on the view affects all later reads. getContent produces the serialized form by handing the view
 * to SdkCoreDigitizedCardProfileImpl.
 */
package com.sylatix.upgrade.builder;

import com.sylatix.mpsdk.database.utils.DatabaseUtils;
import com.sylatix.upgrade.card.profile.SdkCoreDigitizedCardProfileImpl;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.BusinessLogicModule;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.CardRiskManagementData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.DigitizedCardProfile;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.IccPrivateKeyCrtComponents;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MChipCvmIssuerOptions;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MagstripeCvmIssuerOptions;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MppLiteModule;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.RemotePaymentData;

/**
 * Presents a 1.0.6a profile (JSON with hex values) as a domain profile. The views decode the hex
 * strings on each call; a section missing from the JSON is returned as null.
 */
public class DomainProfileBuilderFromOneZeroSixA {

    /**
     * The view keeps a reference to the profile rather than a copy, so later changes to its
     * fields, including those made by wipe, show through every getter.
     */
    public static DigitizedCardProfile build(final com.sylatix.upgrade.profile.DigitizedCardProfile profile) {
        return new DigitizedCardProfile() {
            @Override
            public String getDigitizedCardId() {
                // The id is returned as stored, without hex decoding, unlike the byte fields.
                return profile.digitizedCardId;
            }

            @Override
            public byte[] getContent() {
                // The content is produced by wrapping this view in an
                // SdkCoreDigitizedCardProfileImpl, so it reflects the profile's current state,
                // including any prior wipe.
                return new SdkCoreDigitizedCardProfileImpl(this).getContent();
            }

            @Deprecated
            @Override
            public byte[] getCardMetadata() {
                return bytes(profile.cardMetadata);
            }

            @Override
            public int getMaximumPinTry() {
                // The pin try count is a plain number in the stored profile and is passed through
                // unchanged.
                return profile.maximumPinTry;
            }

            @Override
            public MppLiteModule getMppLiteModule() {
                // Builds a new module view on every call; it becomes null once wipe has run.
                return buildMppLiteModule(profile.mppLiteModule);
            }

            @Override
            public BusinessLogicModule getBusinessLogicModule() {
                return buildBusinessLogicModule(profile.businessLogicModule);
            }

            @Override
            public void wipe() {
                // Only the two module references are dropped; the id, metadata and maximum pin try
                // stay readable. After this, getMppLiteModule and getBusinessLogicModule return
                // null.
                profile.mppLiteModule = null;
                profile.businessLogicModule = null;
            }
        };
    }

    /**
     * The module reference is captured when the view is built, so each section getter below reads
     * that module's fields at call time.
     */
    private static MppLiteModule buildMppLiteModule(final com.sylatix.upgrade.profile.DigitizedCardProfile.MppLiteModule module) {
        if (module == null) {
            return null;
        }
        return new MppLiteModule() {
            @Override
            public CardRiskManagementData getCardRiskManagementData() {
                // The risk management section is looked up on each call, so a null section yields
                // a null view.
                final com.sylatix.upgrade.profile.DigitizedCardProfile.CardRiskManagementData crm = module.cardRiskManagementData;
                if (crm == null) {
                    return null;
                }
                return new CardRiskManagementData() {
                    @Override
                    public byte[] getAdditionalCheckTable() {
                        return bytes(crm.additionalCheckTable);
                    }

                    @Override
                    public byte[] getCrmCountryCode() {
                        return bytes(crm.crmCountryCode);
                    }
                };
            }

            @Override
            public ContactlessPaymentData getContactlessPaymentData() {
                // Each call wraps the contactless section anew; the null check is done inside the
                // helper.
                return buildContactlessPaymentData(module.contactlessPaymentData);
            }

            @Override
            public RemotePaymentData getRemotePaymentData() {
                return buildRemotePaymentData(module.remotePaymentData);
            }
        };
    }

    /**
     * Each getter decodes its hex field when called, so the returned arrays are new each time and
     * nothing is decoded in advance.
     */
    private static ContactlessPaymentData buildContactlessPaymentData(final com.sylatix.upgrade.profile.DigitizedCardProfile.ContactlessPaymentData data) {
        if (data == null) {
            return null;
        }
        return new ContactlessPaymentData() {
            @Override
            public byte[] getAid() {
                return bytes(data.aid);
            }

            @Override
            public byte[] getPpseFci() {
                return bytes(data.ppseFci);
            }

            @Override
            public byte[] getPaymentFci() {
                return bytes(data.paymentFci);
            }

            @Override
            public byte[] getGpoResponse() {
                return bytes(data.gpoResponse);
            }

            // Unlike the byte fields, this value does not pass null through: a null or non-hex
            // string makes Integer.parseInt throw NumberFormatException.
            @Override
            public int getCdol1RelatedDataLength() {
                // Stored as hex text, so "2B" gives 43.
                return Integer.parseInt(data.cdol1RelatedDataLength, 16);
            }

            @Override
            public byte[] getCiacDecline() {
                return bytes(data.ciacDecline);
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return bytes(data.cvrMaskAnd);
            }

            @Override
            public byte[] getCiacDeclineOnPpms() {
                return bytes(data.ciacDeclineOnPpms);
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return bytes(data.issuerApplicationData);
            }

            @Override
            public IccPrivateKeyCrtComponents getIccPrivateKeyCrtComponents() {
                // The key components stay as hex text in the stored profile until a getter below
                // is called, so a missing component gives a null array.
                final com.sylatix.upgrade.profile.DigitizedCardProfile.IccPrivateKeyCrtComponents icc = data.iccPrivateKeyCrtComponents;
                if (icc == null) {
                    return null;
                }
                return new IccPrivateKeyCrtComponents() {
                    @Override
                    public byte[] getP() {
                        return bytes(icc.p);
                    }

                    @Override
                    public byte[] getQ() {
                        return bytes(icc.q);
                    }

                    @Override
                    public byte[] getDp() {
                        return bytes(icc.dp);
                    }

                    @Override
                    public byte[] getDq() {
                        return bytes(icc.dq);
                    }

                    // The getters may be called in any order; each decodes only its own component.
                    @Override
                    public byte[] getU() {
                        return bytes(icc.u);
                    }
                };
            }

            @Override
            public byte[] getPinIvCvc3Track2() {
                return bytes(data.pinIvCvc3Track2);
            }

            @Override
            public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                final com.sylatix.upgrade.profile.DigitizedCardProfile.AlternateContactlessPaymentData alternate = data.alternateContactlessPaymentData;
                // A missing alternate section gives null, not an empty view.
                if (alternate == null) {
                    return null;
                }
                return new AlternateContactlessPaymentData() {
                    @Override
                    public byte[] getAid() {
                        return bytes(alternate.aid);
                    }

                    @Override
                    public byte[] getPaymentFci() {
                        return bytes(alternate.paymentFci);
                    }

                    @Override
                    public byte[] getGpoResponse() {
                        return bytes(alternate.gpoResponse);
                    }

                    @Override
                    public byte[] getCiacDecline() {
                        return bytes(alternate.ciacDecline);
                    }

                    @Override
                    public byte[] getCvrMaskAnd() {
                        return bytes(alternate.cvrMaskAnd);
                    }
                };
            }

            @Override
            public Records[] getRecords() {
                // Returns null rather than an empty array when the profile has no records.
                if (data.records == null) {
                    return null;
                }
                // The result has the same length and order as the stored records, with one wrapper
                // per entry.
                Records[] records = new Records[data.records.length];
                for (int i = 0; i < records.length; i++) {
                    final com.sylatix.upgrade.profile.DigitizedCardProfile.Records record = data.records[i];
                    records[i] = new Records() {
                        @Override
                        public byte getRecordNumber() {
                            // The cast keeps only the low 8 bits: 1 stays 1, while 200 would read
                            // back as -56.
                            return (byte) record.recordNumber;
                        }

                        @Override
                        public byte getSfi() {
                            // The SFI is one byte written as two hex digits.
                            return (byte) Integer.parseInt(record.sfi, 16);
                        }

                        @Override
                        public byte[] getRecordValue() {
                            return bytes(record.recordValue);
                        }
                    };
                }
                return records;
            }
        };
    }

    /**
     * The remote payment fields map one to one onto the 1.1 names, each decoded from hex on
     * demand.
     */
    private static RemotePaymentData buildRemotePaymentData(final com.sylatix.upgrade.profile.DigitizedCardProfile.RemotePaymentData data) {
        if (data == null) {
            return null;
        }
        return new RemotePaymentData() {
            @Override
            public byte[] getAip() {
                return bytes(data.aip);
            }

            @Override
            public byte[] getApplicationExpiryDate() {
                return bytes(data.applicationExpiryDate);
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return bytes(data.panSequenceNumber);
            }

            @Override
            public byte[] getTrack2Equivalent() {
                return bytes(data.track2Equivalent);
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return bytes(data.issuerApplicationData);
            }

            @Override
            public byte[] getCiacDecline() {
                return bytes(data.ciacDecline);
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return bytes(data.cvrMaskAnd);
            }
        };
    }

    /**
     * The timeouts are plain numbers and are returned unchanged; only the option sections are
     * wrapped.
     */
    private static BusinessLogicModule buildBusinessLogicModule(final com.sylatix.upgrade.profile.DigitizedCardProfile.BusinessLogicModule module) {
        if (module == null) {
            return null;
        }
        return new BusinessLogicModule() {
            @Override
            public int getCvmResetTimeout() {
                return module.cvmResetTimeout;
            }

            @Override
            public int getDualTapResetTimeout() {
                return module.dualTapResetTimeout;
            }

            @Override
            public MChipCvmIssuerOptions getMChipCvmIssuerOptions() {
                // Each call wraps the options in a new CvmIssuerOptions; a missing section gives
                // null.
                return module.mChipCvmIssuerOptions == null ? null : new CvmIssuerOptions(module.mChipCvmIssuerOptions);
            }

            @Override
            public MagstripeCvmIssuerOptions getMagstripeCvmIssuerOptions() {
                return module.magstripeCvmIssuerOptions == null ? null : new CvmIssuerOptions(module.magstripeCvmIssuerOptions);
            }
        };
    }

    /**
     * The M/Chip and magstripe options share one flag set, so one view serves both.
     */
    private static final class CvmIssuerOptions implements MChipCvmIssuerOptions, MagstripeCvmIssuerOptions {
        /**
         * Reference to the stored flag set; all eight getters read it directly, so later changes
         * to the stored flags are visible.
         */
        private final com.sylatix.upgrade.profile.DigitizedCardProfile.CvmIssuerOptions options;

        CvmIssuerOptions(com.sylatix.upgrade.profile.DigitizedCardProfile.CvmIssuerOptions options) {
            this.options = options;
        }

        /**
         * Each flag is returned as stored; there are no defaults, and no flag depends on another.
         */
        @Override
        public boolean getAckAlwaysRequiredIfCurrencyProvided() {
            return options.ackAlwaysRequiredIfCurrencyProvided;
        }

        @Override
        public boolean getAckAlwaysRequiredIfCurrencyNotProvided() {
            return options.ackAlwaysRequiredIfCurrencyNotProvided;
        }

        @Override
        public boolean getAckAutomaticallyResetByApplication() {
            return options.ackAutomaticallyResetByApplication;
        }

        @Override
        public boolean getAckPreEntryAllowed() {
            return options.ackPreEntryAllowed;
        }

        @Override
        public boolean getPinAlwaysRequiredIfCurrencyProvided() {
            return options.pinAlwaysRequiredIfCurrencyProvided;
        }

        @Override
        public boolean getPinAlwaysRequiredIfCurrencyNotProvided() {
            return options.pinAlwaysRequiredIfCurrencyNotProvided;
        }

        @Override
        public boolean getPinAutomaticallyResetByApplication() {
            return options.pinAutomaticallyResetByApplication;
        }

        @Override
        public boolean getPinPreEntryAllowed() {
            return options.pinPreEntryAllowed;
        }
    }

    /**
     * Hex text to bytes; an absent value stays null.
     */
    private static byte[] bytes(String hex) {
        // Any value that is not null goes through DatabaseUtils, and each call returns a new
        // array.
        return hex == null ? null : DatabaseUtils.byteArrayFromHexString(hex);
    }
}
