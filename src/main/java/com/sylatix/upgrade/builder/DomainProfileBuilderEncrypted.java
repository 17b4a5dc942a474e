/*
 * Adapts an SDK Core card profile into the current SDK's DigitizedCard during a database upgrade.
 * build fetches the contactless section and encrypts the ICC key once, up front, then returns an
 * anonymous card whose other getters go back to the profile on each call.
 * buildContactlessPaymentData and buildDsrpData wrap the old contactless and remote payment
 * sections in the same delegating way. Fields the old profile lacks are filled with fixed values,
 * UNKNOWN or null. The only state shared by the views is the profile reference and the single
 * encrypted key object.
 */
package com.sylatix.upgrade.builder;

import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.CardAccountType;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardProductType;
import com.sylatix.mpsdk.componentinterface.CardUcafVersion;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.CardholderValidator;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.DsrpData;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.TrackConstructionData;
import com.sylatix.mpsdk.componentinterface.WalletData;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.utils.DatabaseUtils;
import com.sylatix.upgrade.card.profile.SdkCoreDigitizedCardProfileImpl;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.IccPrivateKeyCrtComponents;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.RemotePaymentData;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the version 1 domain card of the current SDK from an SDK Core profile. Values are taken
 * as the version 1 remote-management profile gives them (see DomainProfileBuilderV1); the ICC
 * private key, held in clear by the old profile, is encrypted under the local DEK, as U || P || Q
 * || DP || DQ, the layout provisioning stores.
 */
public class DomainProfileBuilderEncrypted {

    /**
     * Apart from the two values fetched below, nothing is copied: each getter reads the profile
     * when it is called, so the card reflects the profile as it is at that moment, and repeated
     * calls can create fresh wrapper objects.
     */
    public static DigitizedCard build(final SdkCoreDigitizedCardProfileImpl profile,
                                      DatabaseUpgradeCrypto crypto) {
        // A null contactless section skips both the key encryption and the contactless view, so
        // such a card reports no contactless data at all.
        final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData contactless =
                profile.getMppLiteModule().getContactlessPaymentData();
        // Encrypting here rather than inside the getter means any LdeUncheckedException is raised
        // by build itself, before a card exists, and every contactless view built later shares
        // this one encrypted key object.
        final LocalDekEncryptedData iccKey = contactless == null ? null
                : encryptIccKey(contactless.getIccPrivateKeyCrtComponents(), crypto);

        return new DigitizedCard() {
            @Override
            public ProfileVersion getVersion() {
                return ProfileVersion.V1;
            }

            @Override
            public byte[] getDigitizedCardId() {
                // The id is stored as hex text; it is decoded into a new array on every call.
                return DatabaseUtils.byteArrayFromHexString(profile.getDigitizedCardId());
            }

            @Override
            public byte[] getCardCountryCode() {
                return profile.getMppLiteModule().getCardRiskManagementData().getCrmCountryCode();
            }

            @Override
            public byte[] getPan() {
                // The first 19 characters of the id hold the PAN, padded with F; one F is kept
                // when the digit count is odd.
                String pan = profile.getDigitizedCardId().substring(0, 19).replaceAll("F", "");
                // Example: "5412345678901234FFF" loses its three F characters, leaving 16 digits,
                // which decode to 8 bytes; "541234567890123FFFF" leaves 15 digits, so one F is
                // added back to make "541234567890123F", also 8 bytes. An id shorter than 19
                // characters makes substring throw StringIndexOutOfBoundsException.
                if (pan.length() % 2 != 0) {
                    pan += "F";
                }
                return DatabaseUtils.byteArrayFromHexString(pan);
            }

            @Override
            public boolean isTransactionIdRequired() {
                // Migrated cards always report that a transaction id is required.
                return true;
            }

            @Override
            public WalletData getWalletData() {
                return new WalletData() {
                    @Override
                    public CardholderValidator getCardholderValidator() {
                        // The old profile carries no validator choice, so every migrated card is
                        // set to mobile PIN.
                        return CardholderValidator.MOBILE_PIN;
                    }

                    @Override
                    public int getCvmResetTimeout() {
                        // Both timeouts are read from the business logic module on each call
                        // rather than being copied at build time.
                        return profile.getBusinessLogicModule().getCvmResetTimeout();
                    }

                    @Override
                    public int getDualTapResetTimeout() {
                        return profile.getBusinessLogicModule().getDualTapResetTimeout();
                    }

                    @Override
                    public CardAccountType getAccountType() {
                        // Account and product types have no source in the old profile and are
                        // reported as UNKNOWN.
                        return CardAccountType.UNKNOWN;
                    }

                    @Override
                    public CardProductType getProductType() {
                        return CardProductType.UNKNOWN;
                    }
                };
            }

            @Override
            public ContactlessPaymentData getContactlessPaymentData() {
                // Each call builds a new view over the same old section, but all of them share the
                // iccKey computed in build.
                return contactless == null ? null : buildContactlessPaymentData(contactless, iccKey);
            }

            @Override
            public DsrpData getDsrpData() {
                RemotePaymentData remotePaymentData = profile.getMppLiteModule().getRemotePaymentData();
                // Without a remote payment section the card has no DSRP data; the section is
                // looked up again on every call.
                return remotePaymentData == null ? null : buildDsrpData(remotePaymentData);
            }
        };
    }

    /**
     * A profile without ICC key components gets an empty encrypted key. A key that cannot be
     * encrypted throws LdeUncheckedException, which ends the upgrade rather than storing a card
     * without its key.
     */
    private static LocalDekEncryptedData encryptIccKey(IccPrivateKeyCrtComponents icc,
                                                       DatabaseUpgradeCrypto crypto) {
        // Returning an empty encrypted value rather than null keeps getIccPrivateKeyCrtComponents
        // non-null whenever contactless data exists.
        if (icc == null) {
            return new LocalDekEncryptedData(new byte[0]);
        }
        // The concatenation puts the whole clear key into one buffer; the component arrays
        // returned by the profile are not cleared here.
        byte[] clearKey = DatabaseUtils.concatenateArrays(Arrays.asList(icc.getU(), icc.getP(), icc.getQ(), icc.getDp(), icc.getDq()));
        // The finally block clears the clear-key buffer whether encryption succeeds or throws, so
        // the joined key does not outlive this call.
        try {
            return crypto.encryptDataUsingLocalDekKey(clearKey);
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped in an unchecked one so that it can propagate out of
            // build, with its text included in the message.
            throw new LdeUncheckedException("Unable to encrypt the ICC private key: " + e);
        } finally {
            DatabaseUtils.clearByteArray(clearKey);
        }
    }

    /**
     * Nearly every getter delegates straight to the old section; only the key, the alternate data
     * and the records are converted into the new types.
     */
    private static ContactlessPaymentData buildContactlessPaymentData(
            final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData data,
            final LocalDekEncryptedData iccKey) {
        return new ContactlessPaymentData() {
            @Override
            public byte[] getAid() {
                return data.getAid();
            }

            @Override
            public byte[] getPpseFci() {
                return data.getPpseFci();
            }

            @Override
            public byte[] getPaymentFci() {
                return data.getPaymentFci();
            }

            @Override
            public byte[] getGpoResponse() {
                return data.getGpoResponse();
            }

            @Override
            public int getCdol1RelatedDataLength() {
                return data.getCdol1RelatedDataLength();
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return data.getIssuerApplicationData();
            }

            @Override
            public byte[] getPinIvCvc3Track2() {
                return data.getPinIvCvc3Track2();
            }

            @Override
            public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
                return iccKey;
            }

            @Override
            public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData alternate =
                        data.getAlternateContactlessPaymentData();
                // No alternate section in the old profile means none in the new view.
                if (alternate == null) {
                    return null;
                }
                return new AlternateContactlessPaymentData() {
                    @Override
                    public byte[] getAid() {
                        return alternate.getAid();
                    }

                    @Override
                    public byte[] getPaymentFci() {
                        return alternate.getPaymentFci();
                    }

                    // The lower-case name is the one the new interface declares; it maps to the
                    // old getGpoResponse.
                    @Override
                    public byte[] getgpoResponse() {
                        return alternate.getGpoResponse();
                    }

                    @Override
                    public byte[] getCiacDecline() {
                        return alternate.getCiacDecline();
                    }

                    @Override
                    public byte[] getCvrMaskAnd() {
                        return alternate.getCvrMaskAnd();
                    }
                };
            }

            @Override
            public List<Records> getRecords() {
                // A new list is built on each call, and an empty one is returned when the old
                // profile has no records, so callers never receive null here.
                List<Records> records = new ArrayList<>();
                if (data.getRecords() == null) {
                    return records;
                }
                // Records are wrapped one by one and keep the order of the old array.
                for (final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records record : data.getRecords()) {
                    records.add(new Records() {
                        @Override
                        public byte getRecordNumber() {
                            return record.getRecordNumber();
                        }

                        @Override
                        public byte[] getSfi() {
                            // The old profile holds the SFI as a single byte, while the new
                            // interface expects an array, so it is wrapped as a one-element array;
                            // a new array is made on each call.
                            return new byte[]{record.getSfi()};
                        }

                        @Override
                        public byte[] getRecordValue() {
                            return record.getRecordValue();
                        }
                    });
                }
                return records;
            }

            @Override
            public byte[] getCiacDecline() {
                return data.getCiacDecline();
            }

            @Override
            public byte[] getCiacDeclineOnPpms() {
                return data.getCiacDeclineOnPpms();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return data.getCvrMaskAnd();
            }

            // The old profile has no CVM model, UMD setting or track construction data; transit
            // and US AIP masking are reported as supported, as for version 1 profiles.
            @Override
            public CardCvmModel getCvmModel() {
                return null;
            }

            @Override
            public CardUmdConfig getUmdGeneration() {
                return null;
            }

            @Override
            public TrackConstructionData getTrack1ConstructionData() {
                return null;
            }

            @Override
            public TrackConstructionData getTrack2ConstructionData() {
                return null;
            }

            @Override
            public boolean isTransitSupported() {
                return true;
            }

            @Override
            public boolean isUsAipMaskingSupported() {
                return true;
            }
        };
    }

    /**
     * Maps the old remote payment section onto DSRP data field by field; the expiry date and track
     * 2 equivalent come from differently named old getters.
     */
    private static DsrpData buildDsrpData(final RemotePaymentData data) {
        return new DsrpData() {
            @Override
            public byte[] getAip() {
                return data.getAip();
            }

            @Override
            public byte[] getExpiryDate() {
                return data.getApplicationExpiryDate();
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return data.getPanSequenceNumber();
            }

            @Override
            public byte[] getTrack2EquivalentData() {
                return data.getTrack2Equivalent();
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return data.getIssuerApplicationData();
            }

            @Override
            public CardUcafVersion getUcafVersion() {
                // The old section records no UCAF version, so V0 is reported for every migrated
                // card.
                return CardUcafVersion.V0;
            }

            @Override
            public byte[] getCiacDecline() {
                return data.getCiacDecline();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return data.getCvrMaskAnd();
            }

            @Override
            public CardCvmModel getCvmModel() {
                // CVM model, PAR and UMD settings have no counterpart in the old section and are
                // left null.
                return null;
            }

            @Override
            public byte[] getPar() {
                return null;
            }

            @Override
            public CardUmdConfig getUmdGeneration() {
                return null;
            }
        };
    }
}
