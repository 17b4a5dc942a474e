/*
 * Adapts a version-1 card profile model to the domain interfaces DigitizedCard, WalletData,
 * ContactlessPaymentData and DsrpData by wrapping it in anonymous implementations.
 * buildDigitizedCard is the entry point; it hands the contactless and remote-payment sections of
 * mppLiteModule to private builders, which return null when their section is absent. Those
 * builders pass ICC key components, alternate contactless data and records on to static helpers in
 * DomainProfileBuilder. Every getter reads the captured model when it is called, so missing or
 * malformed fields fail only then, not during building. Several values are fixed constants or null
 * rather than taken from the profile.
 */
package com.sylatix.mpsdk.remotemanagement.api.output.cardprofile.v1;

import com.sylatix.mpsdk.card.profile.v1.ContactlessPaymentDataV1Json;
import com.sylatix.mpsdk.card.profile.v1.DigitizedCardProfileV1Json;
import com.sylatix.mpsdk.card.profile.v1.RemotePaymentDataV1Json;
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
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.util.List;

/**
 * Utility class for building domain-level profile objects from data models.
 */
public class DomainProfileBuilderV1 {

    /**
     * Builds a DigitizedCard object from the given profile data.
     *
     * @param cardProfile the profile data model.
     * @return the built DigitizedCard object.
     */
    public static DigitizedCard buildDigitizedCard(final DigitizedCardProfileV1Json cardProfile) {

        // The anonymous card keeps a reference to cardProfile rather than copying values, so later
        // changes to the model show through. A null profile or a null nested module is not
        // detected here; it raises a NullPointerException from the first getter that dereferences
        // it.
        return new DigitizedCard() {
            @Override
            public ProfileVersion getVersion() {
                return cardProfile.getProfileVersion();
            }

            @Override
            public byte[] getDigitizedCardId() {
                return ByteArray.of(cardProfile.digitizedCardId).getBytes();
            }

            @Override
            public byte[] getCardCountryCode() {
                return ByteArray.of(cardProfile.mppLiteModule.cardRiskManagementData.crmCountryCode).getBytes();
            }

            @Override
            public byte[] getPan() {
                // The PAN has no field of its own in the profile and is derived from the first 19
                // characters of the digitized card id on each call.
                return getPanFromDigitizedCardId(cardProfile.digitizedCardId);
            }

            @Override
            public WalletData getWalletData() {
                // A new WalletData is created on every call. Only the two timeouts come from
                // businessLogicModule; the cardholder validator is always MOBILE_PIN and the
                // account and product types are always UNKNOWN.
                return new WalletData() {
                    @Override
                    public CardholderValidator getCardholderValidator() {
                        return CardholderValidator.MOBILE_PIN;
                    }

                    @Override
                    public int getCvmResetTimeout() {
                        return cardProfile.businessLogicModule.cvmResetTimeout;
                    }

                    @Override
                    public int getDualTapResetTimeout() {
                        return cardProfile.businessLogicModule.dualTapResetTimeout;
                    }

                    @Override
                    public CardAccountType getAccountType() {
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
                // This returns null if the profile has no contactless section, but mppLiteModule
                // itself must be non-null or this call throws.
                return buildContactlessPaymentData(cardProfile.mppLiteModule.contactlessPaymentData);
            }

            @Override
            public DsrpData getDsrpData() {
                return buildDsrpData(cardProfile.mppLiteModule.remotePaymentData);
            }

            @Override
            public boolean isTransactionIdRequired() {
                // A transaction id is required for every card built from a version-1 profile.
                return true;
            }
        };
    }

    /**
     * Extracts the PAN from the digitized card ID.
     *
     * @param digitizedCardId the digitized card ID string.
     * @return the PAN as a byte array.
     */
    private static byte[] getPanFromDigitizedCardId(String digitizedCardId) {

        // remove F padding
        String pan = digitizedCardId.substring(0, 19).replaceAll("F", "");
        // The id must have at least 19 characters, or substring throws
        // StringIndexOutOfBoundsException. replaceAll drops every uppercase F in that prefix, not
        // only trailing ones, while lowercase f is kept. An odd digit count is padded back with
        // one F so that the hex conversion gets whole bytes. For example, a 15-digit PAN followed
        // by four Fs becomes 15 digits, then 16 characters, then 8 bytes ending in nibble F.
        if (pan.length() % 2 != 0) {
            pan += "F";
        }
        // A 16-digit PAN followed by three Fs keeps 16 digits, which is even, so no padding is
        // added and it converts to 8 bytes.
        return Utils.fromHexStringToByteArray(pan);
    }

    /**
     * Builds a ContactlessPaymentData object from the given data model.
     *
     * @param contactlessPaymentData the contactless payment data model.
     * @return the built ContactlessPaymentData object.
     */
    private static ContactlessPaymentData buildContactlessPaymentData(final ContactlessPaymentDataV1Json contactlessPaymentData) {

        // An absent contactless section gives a null ContactlessPaymentData instead of an object
        // whose getters would all fail.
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
                // The length is stored as a hexadecimal string, so "2B" yields 43. A null or
                // non-hex value throws NumberFormatException.
                return Integer.parseInt(contactlessPaymentData.cdol1RelatedDataLength, 16);
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return ByteArray.of(contactlessPaymentData.issuerApplicationData).getBytes();
            }

            @Override
            public byte[] getPinIvCvc3Track2() {
                return ByteArray.of(contactlessPaymentData.pinIvCvc3Track2).getBytes();
            }

            @Override
            public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
                // Decoding the ICC private key components, alternate data and records is left to
                // DomainProfileBuilder, so null handling for those sections depends on its
                // helpers.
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

            // Version-1 profiles carry no CVM model, track construction data or UMD configuration,
            // so these four getters return null.
            @Override
            public CardCvmModel getCvmModel() {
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
            public CardUmdConfig getUmdGeneration() {
                return null;
            }

            // Transit and US AIP masking are reported as supported for every version-1 contactless
            // profile, whatever the profile says.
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
     * Builds a DsrpData object from the given data model.
     *
     * @param remotePaymentData the remote payment data model.
     * @return the built DsrpData object.
     */
    private static DsrpData buildDsrpData(final RemotePaymentDataV1Json remotePaymentData) {

        // An absent remote-payment section gives a null DsrpData, matching the contactless
        // builder.
        if (remotePaymentData == null) {
            return null;
        }

        return new DsrpData() {
            @Override
            public byte[] getAip() {
                return ByteArray.of(remotePaymentData.aip).getBytes();
            }

            @Override
            public byte[] getExpiryDate() {
                // The expiry date comes from applicationExpiryDate, and the track 2 data below
                // comes from track2Equivalent; those field names differ from the interface's.
                return ByteArray.of(remotePaymentData.applicationExpiryDate).getBytes();
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return ByteArray.of(remotePaymentData.panSequenceNumber).getBytes();
            }

            @Override
            public byte[] getTrack2EquivalentData() {
                return ByteArray.of(remotePaymentData.track2Equivalent).getBytes();
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return ByteArray.of(remotePaymentData.issuerApplicationData).getBytes();
            }

            @Override
            public CardUcafVersion getUcafVersion() {
                // The UCAF version is always V0 and is not read from the profile.
                return CardUcafVersion.V0;
            }

            @Override
            public byte[] getCiacDecline() {
                return ByteArray.of(remotePaymentData.ciacDecline).getBytes();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return ByteArray.of(remotePaymentData.cvrMaskAnd).getBytes();
            }

            // No CVM model, PAR or UMD configuration exists for version-1 remote payment data, so
            // these three getters return null.
            @Override
            public CardCvmModel getCvmModel() {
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
