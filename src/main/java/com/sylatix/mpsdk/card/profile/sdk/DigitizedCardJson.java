/*
 * Converts a DigitizedCard to a JSON byte payload and back. On the write side, getContent builds a
 * private instance whose public fields hold the card's byte arrays as hex strings and its
 * enum-like values as strings, then serializes it with Flexjson. On the read side, getCard
 * deserializes that payload into a DigitizedCardJson and returns anonymous DigitizedCard,
 * WalletData, ContactlessPaymentData, DsrpData and related views over it. Those views decode hex
 * on each getter call and map strings back to enum constants, with a fallback for null or
 * unrecognized text.
 */
package com.sylatix.mpsdk.card.profile.sdk;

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
import com.sylatix.mpsdk.utils.Utils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the JSON shape (the annotated public fields and nested Card*Json objects) and the
 * converter. getContent and getCard do not read the receiving instance's fields; each builds or
 * deserializes a separate instance.
 */
public class DigitizedCardJson {

    /**
     * Needed by the deserializer, which builds instances through a no-argument constructor, and by
     * callers that only want an instance on which to call getContent or getCard.
     */
    public DigitizedCardJson() {
    }


    /**
     * Flattens a DigitizedCard into this object's fields. The version, wallet data, account type
     * and product type are dereferenced directly, so the card must supply non-null values for
     * them. Dsrp and contactless data may be null; their sections are then left null and Flexjson
     * writes them as null.
     */
    private DigitizedCardJson(DigitizedCard card) {
        this.profileVersion = card.getVersion().toString();
        this.digitizedCardId = buildValue(card.getDigitizedCardId());
        this.cardCountryCode = buildValue(card.getCardCountryCode());
        this.pan = buildValue(card.getPan());
        // Account and product type are stored as top-level fields, not inside walletRelatedData,
        // and the read side looks for them there. They are taken from getWalletData() before
        // assignWalletRelatedData runs its own null check.
        this.accountType = card.getWalletData().getAccountType().toString();
        this.productType = card.getWalletData().getProductType().toString();
        this.isTransactionIdRequired = card.isTransactionIdRequired();
        assignWalletRelatedData(card.getWalletData());
        assignDsrpData(card.getDsrpData());
        assignContactlessData(card.getContactlessPaymentData());
    }

    /**
     * Builds the contactlessPaymentData section. It must create this.contactlessPaymentData before
     * calling the assignAlternate/Track/Records helpers, because those helpers write into that
     * object and do not create it themselves.
     */
    private void assignContactlessData(ContactlessPaymentData contactlessPaymentData) {
        if (contactlessPaymentData != null) {
            this.contactlessPaymentData = new CardContactlessPaymentDataJson();
            this.contactlessPaymentData.cvrMaskAnd = buildValue(contactlessPaymentData.getCvrMaskAnd());
            this.contactlessPaymentData.ciacDeclineOnPpms = buildValue(contactlessPaymentData.getCiacDeclineOnPpms());
            this.contactlessPaymentData.ciacDecline = buildValue(contactlessPaymentData.getCiacDecline());
            this.contactlessPaymentData.aid = buildValue(contactlessPaymentData.getAid());
            this.contactlessPaymentData.cdol1RelatedDataLength = contactlessPaymentData.getCdol1RelatedDataLength();
            // Enum values are written only when present. A null cvmModel or umdGeneration stays
            // null in the JSON, and on reading it maps to a default value, not to null.
            if (contactlessPaymentData.getCvmModel() != null) {
                this.contactlessPaymentData.cvmModel = contactlessPaymentData.getCvmModel().toString();
            }
            if (contactlessPaymentData.getUmdGeneration() != null) {
                this.contactlessPaymentData.umdGeneration = contactlessPaymentData.getUmdGeneration().toString();
            }
            this.contactlessPaymentData.gpoResponse = buildValue(contactlessPaymentData.getGpoResponse());
            // Only the encrypted bytes of the key container are stored, as hex.
            // getIccPrivateKeyCrtComponents() must be non-null here because it is dereferenced
            // without a check.
            this.contactlessPaymentData.iccPrivateKeyCrtComponents = buildValue(contactlessPaymentData.getIccPrivateKeyCrtComponents().getEncryptedData());
            this.contactlessPaymentData.paymentFci = buildValue(contactlessPaymentData.getPaymentFci());
            this.contactlessPaymentData.ppseFci = buildValue(contactlessPaymentData.getPpseFci());
            this.contactlessPaymentData.issuerApplicationData = buildValue(contactlessPaymentData.getIssuerApplicationData());
            this.contactlessPaymentData.pinIvCvc3Track2 = buildValue(contactlessPaymentData.getPinIvCvc3Track2());
            this.contactlessPaymentData.isTransitSupported = contactlessPaymentData.isTransitSupported();
            this.contactlessPaymentData.isUsAipMaskingSupported = contactlessPaymentData.isUsAipMaskingSupported();
            // These helpers run after every scalar field is set. Each one leaves its sub-object
            // null when its input is null, and assignRecords also leaves the array null for an
            // empty list.
            assignAlternateContactlessData(contactlessPaymentData.getAlternateContactlessPaymentData());
            assignTrack1ConstructionData(contactlessPaymentData.getTrack1ConstructionData());
            assignTrack2ConstructionData(contactlessPaymentData.getTrack2ConstructionData());
            assignRecords(contactlessPaymentData.getRecords());

        }
    }

    /**
     * Copies the records into an array of the same size, in list order, with a manual index. A
     * null or empty list leaves records null. The read side turns that back into an empty list, so
     * null and empty lists both come back as empty.
     */
    private void assignRecords(List<Records> recordsList) {
        if (recordsList != null && !recordsList.isEmpty()) {
            int i = 0;
            // The array is sized from recordsList.size() before iterating. The list must not
            // change length during the loop, or the index would overrun or leave trailing null
            // slots.
            CardRecordsJson[] cardRecordsJsons = new CardRecordsJson[recordsList.size()];
            for (Records record : recordsList) {
                cardRecordsJsons[i] = new CardRecordsJson();
                cardRecordsJsons[i].recordNumber = record.getRecordNumber();
                cardRecordsJsons[i].sfi = buildValue(record.getSfi());
                cardRecordsJsons[i].recordValue = buildValue(record.getRecordValue());
                i++;
            }
            this.contactlessPaymentData.records = cardRecordsJsons;
        }
    }

    /**
     * Copies the four track-1 construction fields as hex. A null input leaves
     * track1ConstructionData null, and getTrack1ConstructionData on the read side then returns
     * null.
     */
    private void assignTrack1ConstructionData(TrackConstructionData track1ConstructionData) {
        if (track1ConstructionData != null) {
            this.contactlessPaymentData.track1ConstructionData = new CardTrackConstructionDataJson();
            this.contactlessPaymentData.track1ConstructionData.nAtc = buildValue(track1ConstructionData.getNAtc());
            this.contactlessPaymentData.track1ConstructionData.pUnAtc = buildValue(track1ConstructionData.getPUnAtc());
            this.contactlessPaymentData.track1ConstructionData.pCvc3 = buildValue(track1ConstructionData.getPCvc3());
            this.contactlessPaymentData.track1ConstructionData.trackData = buildValue(track1ConstructionData.getTrackData());
        }
    }

    /**
     * Same mapping as the track-1 helper, writing into the separate track2ConstructionData slot.
     */
    private void assignTrack2ConstructionData(TrackConstructionData track2ConstructionData) {
        if (track2ConstructionData != null) {
            this.contactlessPaymentData.track2ConstructionData = new CardTrackConstructionDataJson();
            this.contactlessPaymentData.track2ConstructionData.nAtc = buildValue(track2ConstructionData.getNAtc());
            this.contactlessPaymentData.track2ConstructionData.pUnAtc = buildValue(track2ConstructionData.getPUnAtc());
            this.contactlessPaymentData.track2ConstructionData.pCvc3 = buildValue(track2ConstructionData.getPCvc3());
            this.contactlessPaymentData.track2ConstructionData.trackData = buildValue(track2ConstructionData.getTrackData());
        }
    }

    /**
     * Copies five alternate contactless fields as hex. Note that the source getter is spelled
     * getgpoResponse, matching the interface method the read side overrides.
     */
    private void assignAlternateContactlessData(AlternateContactlessPaymentData alternateContactlessPaymentData) {
        if (alternateContactlessPaymentData != null) {
            this.contactlessPaymentData.alternateContactlessPaymentData = new CardAlternateContactlessPaymentDataJson();
            this.contactlessPaymentData.alternateContactlessPaymentData.paymentFci = buildValue(alternateContactlessPaymentData.getPaymentFci());
            this.contactlessPaymentData.alternateContactlessPaymentData.aid = buildValue(alternateContactlessPaymentData.getAid());
            this.contactlessPaymentData.alternateContactlessPaymentData.ciacDecline = buildValue(alternateContactlessPaymentData.getCiacDecline());
            this.contactlessPaymentData.alternateContactlessPaymentData.cvrMaskAnd = buildValue(alternateContactlessPaymentData.getCvrMaskAnd());
            this.contactlessPaymentData.alternateContactlessPaymentData.gpoResponse = buildValue(alternateContactlessPaymentData.getgpoResponse());
        }
    }

    /**
     * Builds the dsrpData section: byte fields become hex through buildValue. The ucafVersion,
     * umdGeneration and cvmModel values are stored as their toString() text only when non-null.
     */
    private void assignDsrpData(DsrpData dsrpData) {
        if (dsrpData != null) {
            this.dsrpData = new CardDsrpDataJson();
            this.dsrpData.cvrMaskAnd = buildValue(dsrpData.getCvrMaskAnd());
            this.dsrpData.ciacDecline = buildValue(dsrpData.getCiacDecline());
            this.dsrpData.aip = buildValue(dsrpData.getAip());
            this.dsrpData.expiryDate = buildValue(dsrpData.getExpiryDate());
            this.dsrpData.issuerApplicationData = buildValue(dsrpData.getIssuerApplicationData());
            this.dsrpData.panSequenceNumber = buildValue(dsrpData.getPanSequenceNumber());
            this.dsrpData.par = buildValue(dsrpData.getPar());
            this.dsrpData.track2EquivalentData = buildValue(dsrpData.getTrack2EquivalentData());
            if (dsrpData.getUcafVersion() != null) {
                this.dsrpData.ucafVersion = dsrpData.getUcafVersion().toString();
            }
            if (dsrpData.getUmdGeneration() != null) {
                this.dsrpData.umdGeneration = dsrpData.getUmdGeneration().toString();
            }
            if (dsrpData.getCvmModel() != null) {
                this.dsrpData.cvmModel = dsrpData.getCvmModel().toString();
            }
        }
    }

    /**
     * Stores the cardholder validator as text and copies both timeouts as ints. A null validator
     * leaves the field null, which the read side maps to MOBILE_PIN.
     */
    private void assignWalletRelatedData(WalletData walletData) {
        if (walletData != null) {
            this.walletRelatedData = new CardWalletRelatedDataJson();
            if (walletData.getCardholderValidator() != null) {
                this.walletRelatedData.cardholderValidator = walletData.getCardholderValidator().toString();
            }
            this.walletRelatedData.cvmResetTimeout = walletData.getCvmResetTimeout();
            this.walletRelatedData.dualTapResetTimeout = walletData.getDualTapResetTimeout();
        }
    }


    /**
     * Returns null for both a null and a zero-length array, so the distinction between them is not
     * kept in the JSON. Any other array becomes its hex string through Utils, for example {0x0A,
     * 0xFF} gives the two-byte hex text of those values.
     */
    private String buildValue(byte[] rawArray) {
        if (rawArray != null && rawArray.length != 0) {
            return Utils.fromByteArrayToHexString(rawArray);
        } else {
            return null;
        }
    }

    @JSON(name = "version")
    public String profileVersion;
    @JSON(name = "digitizedCardId")
    public String digitizedCardId;
    @JSON(name = "cardCountryCode")
    public String cardCountryCode;
    @JSON(name = "pan")
    public String pan;
    @JSON(name = "accountType")
    public String accountType;
    @JSON(name = "productType")
    public String productType;
    /**
     * A primitive, so a payload without this key reads back as false rather than null.
     */
    @JSON(name = "isTransactionIdRequired")
    public boolean isTransactionIdRequired;
    @JSON(name = "walletRelatedData")
    public CardWalletRelatedDataJson walletRelatedData;
    @JSON(name = "dsrpData")
    public CardDsrpDataJson dsrpData;
    @JSON(name = "contactlessPaymentData")
    public CardContactlessPaymentDataJson contactlessPaymentData;

    /**
     * Serializes the given card, not this instance's fields. A new DigitizedCardJson is built from
     * the card and handed to a fresh serializer each call.
     */
    public byte[] getContent(DigitizedCard card) {
        JSONSerializer serializer = new JSONSerializer();
        // Drops the class property Flexjson would otherwise emit for every object, so the payload
        // carries only the annotated data fields.
        serializer = serializer.exclude("*.class");
        // Flexjson leaves array and collection fields out by default. Without this include, the
        // records array would be missing from the output and getRecords would read back an empty
        // list.
        serializer.include("contactlessPaymentData.records");
        DigitizedCardJson digitizedCard = new DigitizedCardJson(card);
        // getBytes() and the new String(creData) in getCard both use the platform default charset.
        // A payload is therefore read with the same encoding it was written with only when both
        // sides run with the same default.
        return serializer.serialize(digitizedCard).getBytes();
    }

    /**
     * Parses a payload produced by getContent and returns a DigitizedCard that reads from the
     * parsed object lazily. Nothing is decoded or validated up front, so a malformed hex or
     * missing section surfaces only when the matching getter is called.
     */
    public DigitizedCard getCard(byte[] creData) {
        final DigitizedCardJson digitizedCardJson = new JSONDeserializer<DigitizedCardJson>().deserialize(new String(creData), DigitizedCardJson.class);
        // The anonymous views keep a reference to the deserialized object, so every getter reads
        // its fields at call time. Each call to getWalletData, getContactlessPaymentData or
        // getDsrpData creates a new wrapper over the same data.
        return new DigitizedCard() {
            @Override
            public ProfileVersion getVersion() {
                // Only "1.0", compared ignoring case, maps to V1; any other text, such as "2.0" or
                // "1.1", maps to V2. A payload without a version throws NullPointerException here,
                // because equalsIgnoreCase is called on the field.
                return digitizedCardJson.profileVersion.equalsIgnoreCase("1.0") ? ProfileVersion.V1 : ProfileVersion.V2;
            }

            @Override
            public byte[] getDigitizedCardId() {
                // The hex text is decoded again on every call, so repeated calls each run the
                // conversion.
                return Utils.fromHexStringToByteArray(digitizedCardJson.digitizedCardId);
            }

            @Override
            public byte[] getCardCountryCode() {
                return Utils.fromHexStringToByteArray(digitizedCardJson.cardCountryCode);
            }

            @Override
            public byte[] getPan() {
                return Utils.fromHexStringToByteArray(digitizedCardJson.pan);
            }

            @Override
            public boolean isTransactionIdRequired() {
                return digitizedCardJson.isTransactionIdRequired;
            }

            @Override
            public WalletData getWalletData() {
                // Never returns null, unlike the contactless and dsrp getters. The validator and
                // timeout getters dereference walletRelatedData, while the account and product
                // type getters read only top-level fields.
                return new WalletData() {
                    @Override
                    public CardholderValidator getCardholderValidator() {
                        // A missing validator and any unrecognized text both fall back to
                        // MOBILE_PIN. The string cases must match the toString() text written by
                        // assignWalletRelatedData for a value to round-trip.
                        if (digitizedCardJson.walletRelatedData.cardholderValidator == null) {
                            return CardholderValidator.MOBILE_PIN;
                        }
                        switch (digitizedCardJson.walletRelatedData.cardholderValidator) {
                            case "LOCALLY_VERIFIED_CDCVM":
                                return CardholderValidator.LOCALLY_VERIFIED_CDCVM;
                            case "MOBILE_PIN":
                                return CardholderValidator.MOBILE_PIN;
                            default:
                                return CardholderValidator.MOBILE_PIN;
                        }
                    }

                    @Override
                    public int getCvmResetTimeout() {
                        return digitizedCardJson.walletRelatedData.cvmResetTimeout;
                    }

                    @Override
                    public int getDualTapResetTimeout() {
                        return digitizedCardJson.walletRelatedData.dualTapResetTimeout;
                    }

                    @Override
                    public CardAccountType getAccountType() {
                        // Reads the top-level accountType field written by the private
                        // constructor. Null or any text other than CREDIT, DEBIT or UNKNOWN gives
                        // UNKNOWN.
                        if (digitizedCardJson.accountType == null) {
                            return CardAccountType.UNKNOWN;
                        }
                        switch (digitizedCardJson.accountType) {
                            case "CREDIT":
                                return CardAccountType.CREDIT;
                            case "DEBIT":
                                return CardAccountType.DEBIT;
                            case "UNKNOWN":
                                return CardAccountType.UNKNOWN;
                            default:
                                return CardAccountType.UNKNOWN;
                        }
                    }

                    @Override
                    public CardProductType getProductType() {
                        // Same pattern as the account type: five recognized texts, and everything
                        // else, including null, gives UNKNOWN.
                        if (digitizedCardJson.productType == null) {
                            return CardProductType.UNKNOWN;
                        }
                        switch (digitizedCardJson.productType) {
                            case "COMMERCIAL":
                                return CardProductType.COMMERCIAL;
                            case "CREDIT":
                                return CardProductType.CREDIT;
                            case "DEBIT":
                                return CardProductType.DEBIT;
                            case "PREPAID":
                                return CardProductType.PREPAID;
                            case "UNKNOWN":
                                return CardProductType.UNKNOWN;
                            default:
                                return CardProductType.UNKNOWN;
                        }
                    }
                };
            }

            @Override
            public ContactlessPaymentData getContactlessPaymentData() {
                // The section is captured once into a final local so the nested anonymous classes
                // can read it. A payload without contactlessPaymentData makes this getter return
                // null.
                final CardContactlessPaymentDataJson contactlessPaymentData = digitizedCardJson.contactlessPaymentData;
                if (contactlessPaymentData == null) {
                    return null;
                }
                return new ContactlessPaymentData() {
                    @Override
                    public byte[] getAid() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.aid);
                    }

                    @Override
                    public byte[] getPpseFci() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.ppseFci);
                    }

                    @Override
                    public byte[] getPaymentFci() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.paymentFci);
                    }

                    @Override
                    public byte[] getGpoResponse() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.gpoResponse);
                    }

                    @Override
                    public int getCdol1RelatedDataLength() {
                        return contactlessPaymentData.cdol1RelatedDataLength;
                    }

                    @Override
                    public byte[] getIssuerApplicationData() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.issuerApplicationData);
                    }

                    @Override
                    public CardCvmModel getCvmModel() {
                        // Defaults differ by case: a null cvmModel gives CDCVM_ALWAYS, but
                        // unrecognized text gives UNKNOWN. A card written with a null model
                        // therefore reads back as CDCVM_ALWAYS.
                        if (contactlessPaymentData.cvmModel == null) {
                            return CardCvmModel.CDCVM_ALWAYS;
                        }
                        switch (contactlessPaymentData.cvmModel) {
                            case "CARD_LIKE":
                                return CardCvmModel.CARD_LIKE;
                            case "CDCVM_ALWAYS":
                                return CardCvmModel.CDCVM_ALWAYS;
                            case "FLEXIBLE_CDCVM":
                                return CardCvmModel.FLEXIBLE_CDCVM;
                            default:
                                return CardCvmModel.UNKNOWN;
                        }
                    }

                    @Override
                    public CardUmdConfig getUmdGeneration() {
                        // Also asymmetric: null gives ALWAYS_GENERATE_VALID_UMD, while
                        // unrecognized text gives GENERATE_VALID_UMD_ON_CDCVM. Keep both branches
                        // in step with the dsrp version of this getter, which uses the same
                        // mapping.
                        if (contactlessPaymentData.umdGeneration == null) {
                            return CardUmdConfig.ALWAYS_GENERATE_VALID_UMD;
                        }
                        switch (contactlessPaymentData.umdGeneration) {
                            case "GENERATE_VALID_UMD_ON_CDCVM":
                                return CardUmdConfig.GENERATE_VALID_UMD_ON_CDCVM;
                            case "ALWAYS_GENERATE_RANDOM_UMD":
                                return CardUmdConfig.ALWAYS_GENERATE_RANDOM_UMD;
                            case "ALWAYS_GENERATE_VALID_UMD":
                                return CardUmdConfig.ALWAYS_GENERATE_VALID_UMD;
                            default:
                                return CardUmdConfig.GENERATE_VALID_UMD_ON_CDCVM;
                        }
                    }

                    @Override
                    public byte[] getPinIvCvc3Track2() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.pinIvCvc3Track2);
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
                        // Rewraps the stored hex bytes, which are the encrypted data written by
                        // assignContactlessData, in a new LocalDekEncryptedData on each call.
                        return new LocalDekEncryptedData(Utils.fromHexStringToByteArray(contactlessPaymentData.iccPrivateKeyCrtComponents));
                    }

                    @Override
                    public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                        // Returns null when the payload has no alternate section, matching the
                        // write side, which creates that section only for a non-null input.
                        final CardAlternateContactlessPaymentDataJson alternateContactlessPaymentData = contactlessPaymentData.alternateContactlessPaymentData;
                        if (alternateContactlessPaymentData == null) {
                            return null;
                        }
                        return new AlternateContactlessPaymentData() {

                            @Override
                            public byte[] getAid() {
                                return Utils.fromHexStringToByteArray(alternateContactlessPaymentData.aid);
                            }

                            @Override
                            public byte[] getPaymentFci() {
                                return Utils.fromHexStringToByteArray(alternateContactlessPaymentData.paymentFci);
                            }

                            @Override
                            public byte[] getgpoResponse() {
                                return Utils.fromHexStringToByteArray(alternateContactlessPaymentData.gpoResponse);
                            }

                            @Override
                            public byte[] getCvrMaskAnd() {
                                return Utils.fromHexStringToByteArray(alternateContactlessPaymentData.cvrMaskAnd);
                            }

                            @Override
                            public byte[] getCiacDecline() {
                                // Unlike the other getters of this view, ciacDecline is checked
                                // for null first, so an absent value returns null without calling
                                // the hex decoder.
                                if (alternateContactlessPaymentData.ciacDecline == null) {
                                    return null;
                                } else {
                                    return Utils.fromHexStringToByteArray(alternateContactlessPaymentData.ciacDecline);
                                }
                            }
                        };
                    }

                    @Override
                    public List<Records> getRecords() {
                        List<Records> records = new ArrayList<>();
                        // The write side leaves the array null for an empty or null list, so a
                        // missing array reads back as an empty list.
                        if (contactlessPaymentData.records == null) {
                            return records;
                        }
                        // Records are wrapped in the array's order, which is the order of the list
                        // that was written.
                        for (final CardRecordsJson cardRecords : contactlessPaymentData.records) {
                            records.add(new Records() {
                                @Override
                                public byte getRecordNumber() {
                                    // The cast keeps the low eight bits, so a record number that
                                    // came from a byte on the write side, including a negative
                                    // one, comes back unchanged.
                                    return (byte) cardRecords.recordNumber;
                                }

                                @Override
                                public byte[] getSfi() {
                                    return Utils.fromHexStringToByteArray(cardRecords.sfi);
                                }

                                @Override
                                public byte[] getRecordValue() {
                                    return Utils.fromHexStringToByteArray(cardRecords.recordValue);
                                }
                            });
                        }
                        return records;
                    }

                    @Override
                    public TrackConstructionData getTrack1ConstructionData() {
                        // Captured once into a final local for the inner class. A missing track-1
                        // section returns null rather than an empty object.
                        final CardTrackConstructionDataJson track1constructionDataJson = contactlessPaymentData.track1ConstructionData;
                        if (track1constructionDataJson == null) {
                            return null;
                        } else {
                            return new TrackConstructionData() {
                                @Override
                                public byte[] getPCvc3() {
                                    return Utils.fromHexStringToByteArray(track1constructionDataJson.pCvc3);
                                }

                                @Override
                                public byte[] getPUnAtc() {
                                    return Utils.fromHexStringToByteArray(track1constructionDataJson.pUnAtc);
                                }

                                @Override
                                public byte[] getNAtc() {
                                    return Utils.fromHexStringToByteArray(track1constructionDataJson.nAtc);
                                }

                                @Override
                                public byte[] getTrackData() {
                                    return Utils.fromHexStringToByteArray(track1constructionDataJson.trackData);
                                }
                            };
                        }
                    }

                    @Override
                    public TrackConstructionData getTrack2ConstructionData() {
                        // Mirrors the track-1 getter, but reads the track2ConstructionData slot.
                        final CardTrackConstructionDataJson track2constructionDataJson = contactlessPaymentData.track2ConstructionData;
                        if (track2constructionDataJson == null) {
                            return null;
                        } else {
                            return new TrackConstructionData() {
                                @Override
                                public byte[] getPCvc3() {
                                    return Utils.fromHexStringToByteArray(track2constructionDataJson.pCvc3);
                                }

                                @Override
                                public byte[] getPUnAtc() {
                                    return Utils.fromHexStringToByteArray(track2constructionDataJson.pUnAtc);
                                }

                                @Override
                                public byte[] getNAtc() {
                                    return Utils.fromHexStringToByteArray(track2constructionDataJson.nAtc);
                                }

                                @Override
                                public byte[] getTrackData() {
                                    return Utils.fromHexStringToByteArray(track2constructionDataJson.trackData);
                                }
                            };
                        }
                    }

                    @Override
                    public byte[] getCiacDecline() {
                        // This getter and the two after it check for null before decoding, so a
                        // field left null by buildValue comes back as null.
                        if (contactlessPaymentData.ciacDecline == null) {
                            return null;
                        } else {
                            return Utils.fromHexStringToByteArray(contactlessPaymentData.ciacDecline);
                        }
                    }

                    @Override
                    public byte[] getCiacDeclineOnPpms() {
                        if (contactlessPaymentData.ciacDeclineOnPpms == null) {
                            return null;
                        } else {
                            return Utils.fromHexStringToByteArray(contactlessPaymentData.ciacDeclineOnPpms);
                        }
                    }

                    @Override
                    public byte[] getCvrMaskAnd() {
                        if (contactlessPaymentData.cvrMaskAnd == null) {
                            return null;
                        } else {
                            return Utils.fromHexStringToByteArray(contactlessPaymentData.cvrMaskAnd);
                        }
                    }
                };
            }

            @Override
            public DsrpData getDsrpData() {
                // Reads digitizedCardJson.dsrpData on each access instead of capturing it once, so
                // the inner getters see whatever that field holds when they are called.
                if (digitizedCardJson.dsrpData == null) {
                    return null;
                }
                return new DsrpData() {
                    @Override
                    public byte[] getAip() {
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.aip);
                    }

                    @Override
                    public byte[] getExpiryDate() {
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.expiryDate);
                    }

                    @Override
                    public byte[] getPanSequenceNumber() {
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.panSequenceNumber);
                    }

                    @Override
                    public byte[] getTrack2EquivalentData() {
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.track2EquivalentData);
                    }

                    @Override
                    public byte[] getIssuerApplicationData() {
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.issuerApplicationData);
                    }

                    @Override
                    public CardCvmModel getCvmModel() {
                        // Uses the same null and unrecognized-text defaults as the contactless
                        // cvmModel getter: null gives CDCVM_ALWAYS, and unknown text gives
                        // UNKNOWN.
                        if (digitizedCardJson.dsrpData.cvmModel == null) {
                            return CardCvmModel.CDCVM_ALWAYS;
                        }
                        switch (digitizedCardJson.dsrpData.cvmModel) {
                            case "CARD_LIKE":
                                return CardCvmModel.CARD_LIKE;
                            case "CDCVM_ALWAYS":
                                return CardCvmModel.CDCVM_ALWAYS;
                            case "FLEXIBLE_CDCVM":
                                return CardCvmModel.FLEXIBLE_CDCVM;
                            default:
                                return CardCvmModel.UNKNOWN;
                        }
                    }

                    @Override
                    public CardUmdConfig getUmdGeneration() {
                        if (digitizedCardJson.dsrpData.umdGeneration == null) {
                            return CardUmdConfig.ALWAYS_GENERATE_VALID_UMD;
                        }
                        switch (digitizedCardJson.dsrpData.umdGeneration) {
                            case "GENERATE_VALID_UMD_ON_CDCVM":
                                return CardUmdConfig.GENERATE_VALID_UMD_ON_CDCVM;
                            case "ALWAYS_GENERATE_RANDOM_UMD":
                                return CardUmdConfig.ALWAYS_GENERATE_RANDOM_UMD;
                            case "ALWAYS_GENERATE_VALID_UMD":
                                return CardUmdConfig.ALWAYS_GENERATE_VALID_UMD;
                            default:
                                return CardUmdConfig.GENERATE_VALID_UMD_ON_CDCVM;
                        }
                    }

                    @Override
                    public CardUcafVersion getUcafVersion() {
                        // Both a null value and unrecognized text give V0. Only "V0_PLUS" selects
                        // V0_PLUS.
                        if (digitizedCardJson.dsrpData.ucafVersion == null) {
                            return CardUcafVersion.V0;
                        }
                        switch (digitizedCardJson.dsrpData.ucafVersion) {
                            case "V0":
                                return CardUcafVersion.V0;
                            case "V0_PLUS":
                                return CardUcafVersion.V0_PLUS;
                            default:
                                return CardUcafVersion.V0;
                        }
                    }

                    @Override
                    public byte[] getPar() {
                        // A null par, which is also what buildValue writes for an empty array, is
                        // returned as null without decoding.
                        if (digitizedCardJson.dsrpData.par == null) {
                            return null;
                        } else {
                            return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.par);
                        }
                    }

                    @Override
                    public byte[] getCiacDecline() {
                        if (digitizedCardJson.dsrpData.ciacDecline == null) {
                            return null;
                        } else {
                            return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.ciacDecline);
                        }
                    }

                    @Override
                    public byte[] getCvrMaskAnd() {
                        if (digitizedCardJson.dsrpData.cvrMaskAnd == null) {
                            return null;
                        } else {
                            return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.cvrMaskAnd);
                        }
                    }
                };
            }
        };
    }
}
