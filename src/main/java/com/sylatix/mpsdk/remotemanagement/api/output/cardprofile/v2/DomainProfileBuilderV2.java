/*
 * Turns a parsed version 2 card profile into the SDK's DigitizedCard by wrapping it in anonymous
 * interface implementations. Nothing is converted up front: each getter reads the JSON object when
 * it is called, so later changes to that object show through. Byte fields pass through
 * ByteArray.of on every call. The contactless, DSRP and track parts come back null when their JSON
 * object is absent. Enum settings go through the private valueOf, which maps an absent or unknown
 * name to a fallback. ICC key components, alternate contactless data and records reuse the version
 * 1 helpers in DomainProfileBuilder.
 */
package com.sylatix.mpsdk.remotemanagement.api.output.cardprofile.v2;

import com.sylatix.mpsdk.card.profile.sdk.CardDsrpDataJson;
import com.sylatix.mpsdk.card.profile.sdk.CardTrackConstructionDataJson;
import com.sylatix.mpsdk.card.profile.sdk.CardWalletRelatedDataJson;
import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json;
import com.sylatix.mpsdk.card.profile.v2.DigitizedCardProfileV2Json;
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
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.remotemanagement.api.output.cardprofile.DomainProfileBuilder;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.util.List;

/**
 * Builds the SDK's card from a version 2 CMS-D card profile. Unlike version 1, the card data and
 * settings come from the profile itself. A setting the profile leaves out, or names with a value
 * the SDK does not know, reads as null (account and product type as UNKNOWN), as the version 1
 * builder leaves them.
 */
public class DomainProfileBuilderV2 {

    /**
     * The card keeps only a reference to cardProfile and checks nothing here. A null profile fails
     * with NullPointerException only when a getter is first called.
     */
    public static DigitizedCard buildDigitizedCard(final DigitizedCardProfileV2Json cardProfile) {

        return new DigitizedCard() {
            @Override
            public ProfileVersion getVersion() {
                // The version is whatever the profile object reports; this builder does not fix it
                // to 2.
                return cardProfile.getProfileVersion();
            }

            @Override
            public byte[] getDigitizedCardId() {
                // Every call converts the field again, so each caller gets its own array, and
                // clearing that array leaves the profile untouched.
                return ByteArray.of(cardProfile.digitizedCardId).getBytes();
            }

            @Override
            public byte[] getCardCountryCode() {
                return ByteArray.of(cardProfile.cardCountryCode).getBytes();
            }

            @Override
            public byte[] getPan() {
                return ByteArray.of(cardProfile.pan).getBytes();
            }

            @Override
            public boolean isTransactionIdRequired() {
                return cardProfile.isTransactionIdRequired;
            }

            @Override
            public WalletData getWalletData() {
                // A new WalletData is built on each call, and it reads cardProfile only when its
                // own getters run.
                return buildWalletData(cardProfile);
            }

            @Override
            public ContactlessPaymentData getContactlessPaymentData() {
                // Only the nested contactless part is passed on; if it is null, this getter
                // returns null.
                return buildContactlessPaymentData(cardProfile.contactlessPaymentData);
            }

            @Override
            public DsrpData getDsrpData() {
                // DSRP data is converted only when asked for; a null dsrpData gives null.
                return buildDsrpData(cardProfile.dsrpData);
            }
        };
    }

    private static WalletData buildWalletData(final DigitizedCardProfileV2Json cardProfile) {
        // walletRelatedData is captured once, when the wallet data is built. accountType and
        // productType are read from cardProfile itself, so they still work when walletRelatedData
        // is null.
        final CardWalletRelatedDataJson walletRelatedData = cardProfile.walletRelatedData;
        return new WalletData() {
            @Override
            public CardholderValidator getCardholderValidator() {
                // Without wallet-related data the validator is null and both timeouts are 0,
                // rather than throwing.
                return walletRelatedData == null ? null
                        : valueOf(CardholderValidator.class, walletRelatedData.cardholderValidator, null);
            }

            @Override
            public int getCvmResetTimeout() {
                return walletRelatedData == null ? 0 : walletRelatedData.cvmResetTimeout;
            }

            @Override
            public int getDualTapResetTimeout() {
                return walletRelatedData == null ? 0 : walletRelatedData.dualTapResetTimeout;
            }

            @Override
            public CardAccountType getAccountType() {
                // A name with surrounding spaces still matches after trimming. A name in a
                // different case does not, because Enum.valueOf is case-sensitive. Both misses
                // give UNKNOWN.
                return valueOf(CardAccountType.class, cardProfile.accountType, CardAccountType.UNKNOWN);
            }

            @Override
            public CardProductType getProductType() {
                // Read from the top-level profile like the account type, with the same UNKNOWN
                // fallback.
                return valueOf(CardProductType.class, cardProfile.productType, CardProductType.UNKNOWN);
            }
        };
    }

    private static ContactlessPaymentData buildContactlessPaymentData(final ContactlessPaymentDataV2Json contactlessPaymentData) {

        // A profile without contactless data yields null here, instead of an object whose getters
        // would fail on the missing JSON.
        if (contactlessPaymentData == null) {
            return null;
        }

        return new ContactlessPaymentData() {

            @Override
            public byte[] getAid() {
                return ByteArray.of(contactlessPaymentData.aid).getBytes();
            }

            @Override
            public byte[] getPpseFci() {
                return ByteArray.of(contactlessPaymentData.ppseFci).getBytes();
            }

            @Override
            public byte[] getPaymentFci() {
                return ByteArray.of(contactlessPaymentData.paymentFci).getBytes();
            }

            @Override
            public byte[] getGpoResponse() {
                return ByteArray.of(contactlessPaymentData.gpoResponse).getBytes();
            }

            @Override
            public int getCdol1RelatedDataLength() {
                return contactlessPaymentData.cdol1RelatedDataLength;
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return ByteArray.of(contactlessPaymentData.issuerApplicationData).getBytes();
            }

            @Override
            public CardCvmModel getCvmModel() {
                // An absent or unknown CVM model gives null rather than a default constant, so
                // callers have to check for null.
                return valueOf(CardCvmModel.class, contactlessPaymentData.cvmModel, null);
            }

            @Override
            public CardUmdConfig getUmdGeneration() {
                return valueOf(CardUmdConfig.class, contactlessPaymentData.umdGeneration, null);
            }

            @Override
            public byte[] getPinIvCvc3Track2() {
                return ByteArray.of(contactlessPaymentData.pinIvCvc3Track2).getBytes();
            }

            @Override
            public boolean isTransitSupported() {
                return contactlessPaymentData.isTransitSupported;
            }

            @Override
            public boolean isUsAipMaskingSupported() {
                return contactlessPaymentData.isUsAipMaskingSupported;
            }

            @Override
            public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
                // ICC key components, alternate data and records go through the version 1
                // builder's helpers, so both profile versions share that conversion.
                return DomainProfileBuilder.buildIccComponents(contactlessPaymentData.iccPrivateKeyCrtComponents);
            }

            @Override
            public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                return DomainProfileBuilder.buildAlternateContactlessPaymentData(contactlessPaymentData.alternateContactlessPaymentData);
            }

            @Override
            public List<Records> getRecords() {
                return DomainProfileBuilder.buildRecords(contactlessPaymentData.records);
            }

            @Override
            public TrackConstructionData getTrack1ConstructionData() {
                // Track 1 and track 2 use the same conversion; either one missing from the JSON
                // gives a null TrackConstructionData.
                return buildTrackConstructionData(contactlessPaymentData.track1ConstructionData);
            }

            @Override
            public TrackConstructionData getTrack2ConstructionData() {
                return buildTrackConstructionData(contactlessPaymentData.track2ConstructionData);
            }

            @Override
            public byte[] getCiacDecline() {
                return ByteArray.of(contactlessPaymentData.ciacDecline).getBytes();
            }

            @Override
            public byte[] getCiacDeclineOnPpms() {
                return ByteArray.of(contactlessPaymentData.ciacDeclineOnPpms).getBytes();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return ByteArray.of(contactlessPaymentData.cvrMaskAnd).getBytes();
            }
        };
    }

    private static TrackConstructionData buildTrackConstructionData(final CardTrackConstructionDataJson trackConstructionData) {
        // Keeps a missing track as null, so it never becomes an object whose getters would fail
        // later.
        if (trackConstructionData == null) {
            return null;
        }
        return new TrackConstructionData() {
            @Override
            public byte[] getPCvc3() {
                // Each track field passes through ByteArray.of on every call, like the card-level
                // byte fields.
                return ByteArray.of(trackConstructionData.pCvc3).getBytes();
            }

            @Override
            public byte[] getPUnAtc() {
                return ByteArray.of(trackConstructionData.pUnAtc).getBytes();
            }

            @Override
            public byte[] getNAtc() {
                return ByteArray.of(trackConstructionData.nAtc).getBytes();
            }

            @Override
            public byte[] getTrackData() {
                return ByteArray.of(trackConstructionData.trackData).getBytes();
            }
        };
    }

    /**
     * Same shape as the contactless builder: null input gives null, otherwise the object reads
     * dsrpData on each call.
     */
    private static DsrpData buildDsrpData(final CardDsrpDataJson dsrpData) {

        if (dsrpData == null) {
            return null;
        }

        return new DsrpData() {
            @Override
            public byte[] getAip() {
                return ByteArray.of(dsrpData.aip).getBytes();
            }

            @Override
            public byte[] getExpiryDate() {
                return ByteArray.of(dsrpData.expiryDate).getBytes();
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return ByteArray.of(dsrpData.panSequenceNumber).getBytes();
            }

            @Override
            public byte[] getTrack2EquivalentData() {
                return ByteArray.of(dsrpData.track2EquivalentData).getBytes();
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return ByteArray.of(dsrpData.issuerApplicationData).getBytes();
            }

            @Override
            public CardCvmModel getCvmModel() {
                return valueOf(CardCvmModel.class, dsrpData.cvmModel, null);
            }

            @Override
            public CardUmdConfig getUmdGeneration() {
                return valueOf(CardUmdConfig.class, dsrpData.umdGeneration, null);
            }

            @Override
            public CardUcafVersion getUcafVersion() {
                // The UCAF version, like the CVM model and UMD setting, falls back to null when it
                // is absent or unknown.
                return valueOf(CardUcafVersion.class, dsrpData.ucafVersion, null);
            }

            @Override
            public byte[] getPar() {
                return ByteArray.of(dsrpData.par).getBytes();
            }

            @Override
            public byte[] getCiacDecline() {
                return ByteArray.of(dsrpData.ciacDecline).getBytes();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return ByteArray.of(dsrpData.cvrMaskAnd).getBytes();
            }
        };
    }

    /**
     * Shared by all enum settings; a null name returns the fallback without calling Enum.valueOf.
     * Example: the name " X " is trimmed to "X". If type has no constant X, Enum.valueOf throws
     * IllegalArgumentException and the fallback is returned.
     */
    private static <T extends Enum<T>> T valueOf(Class<T> type, String name, T unknown) {
        if (name == null) {
            return unknown;
        }
        // Only IllegalArgumentException is caught. Enum.valueOf throws it for any name with no
        // matching constant, including one that is empty or blank after trimming.
        try {
            return Enum.valueOf(type, name.trim());
        } catch (IllegalArgumentException e) {
            return unknown;
        }
    }
}
