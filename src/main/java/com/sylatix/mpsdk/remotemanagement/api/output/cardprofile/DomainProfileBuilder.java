/*
 * Turns a parsed digitized card profile into the SDK's DigitizedCard and wraps JSON pieces as
 * domain interfaces. build stores the encrypted ICC KEK, the RM-KEK-encrypted DEK and the crypto
 * engine in static fields, then hands the profile to the V1 or V2 builder by its version.
 * buildIccComponents reads those static fields, so build must have set them first; until then the
 * engine field is null.
 */
package com.sylatix.mpsdk.remotemanagement.api.output.cardprofile;

import com.sylatix.mpsdk.card.profile.AlternateContactlessPaymentDataJson;
import com.sylatix.mpsdk.card.profile.DigitizedCardProfile;
import com.sylatix.mpsdk.card.profile.IccPrivateKeyCrtComponentsJson;
import com.sylatix.mpsdk.card.profile.RecordsJson;
import com.sylatix.mpsdk.card.profile.v1.DigitizedCardProfileV1Json;
import com.sylatix.mpsdk.card.profile.v2.DigitizedCardProfileV2Json;
import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.remotemanagement.api.output.cardprofile.v1.DomainProfileBuilderV1;
import com.sylatix.mpsdk.remotemanagement.api.output.cardprofile.v2.DomainProfileBuilderV2;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class DomainProfileBuilder {
    /**
     * Set by build and read by buildIccComponents; they hold whatever the most recent
     * non-null-profile build call passed in.
     */
    private static DekEncryptedData mDekEncryptedIccKek;
    private static RMKekEncryptedData mEncryptedDekKey;
    private static RemoteManagementCrypto mCryptoEngine;

    public static DigitizedCard build(DigitizedCardProfile profile, DekEncryptedData encryptedIccKek,
                                      RMKekEncryptedData rmKekEncryptedDek, RemoteManagementCrypto crypto) {
        // A null profile returns before any key is stored, so the static fields keep the values
        // from the previous call.
        if (profile == null) {
            return null;
        }

        mDekEncryptedIccKek = encryptedIccKek;
        mEncryptedDekKey = rmKekEncryptedDek;
        mCryptoEngine = crypto;

        // The casts expect a V1 profile to be a DigitizedCardProfileV1Json and a V2 profile a
        // DigitizedCardProfileV2Json, or a ClassCastException follows; any other version returns
        // null.
        if (profile.getProfileVersion() == ProfileVersion.V1) {
            return DomainProfileBuilderV1.buildDigitizedCard((DigitizedCardProfileV1Json) profile);
        } else if (profile.getProfileVersion() == ProfileVersion.V2) {
            return DomainProfileBuilderV2.buildDigitizedCard((DigitizedCardProfileV2Json) profile);
        }

        return null;
    }

    /**
     * Wraps each JSON record in a Records view, keeping input order; an empty array yields an
     * empty list. The getters convert the JSON fields on every call rather than once.
     */
    public static List<Records> buildRecords(RecordsJson[] jsonRecords) {
        List<Records> recordsResult = new ArrayList<>();

        for (final RecordsJson record: jsonRecords) {
            recordsResult.add(new Records() {
                @Override
                public byte getRecordNumber() {
                    // The narrowing cast keeps the low 8 bits, so a record number of 200 reads
                    // back as -56.
                    return (byte)record.recordNumber;
                }

                @Override
                public byte[] getSfi() {
                    return ByteArray.of(record.sfi).getBytes();
                }

                @Override
                public byte[] getRecordValue() {
                    // When the converted record value is null, the bytes of an empty-string
                    // ByteArray are returned instead.
                    return ByteArray.of(record.recordValue).getBytes() == null? ByteArray.of("").getBytes() : ByteArray.of(record.recordValue).getBytes();
                }
            });
        }

        return recordsResult;
    }

    /**
     * Wraps the five CRT components (u, p, q, dp, dq), encrypted under the ICC KEK, and passes
     * them with the two stored keys to exchangeIccKekForLocalDek. That call's
     * LocalDekEncryptedData result is returned.
     */
    public static LocalDekEncryptedData buildIccComponents(final IccPrivateKeyCrtComponentsJson iccPrivateKeyCrtComponents) {
        IccKekEncryptedKey encryptedKey = new IccKekEncryptedKey() {
            @Override
            public IccKekEncryptedData getU() {
                return new IccKekEncryptedData(ByteArray.of(iccPrivateKeyCrtComponents.u).getBytes());
            }

            @Override
            public IccKekEncryptedData getP() {
                return new IccKekEncryptedData(ByteArray.of(iccPrivateKeyCrtComponents.p).getBytes());
            }

            @Override
            public IccKekEncryptedData getQ() {
                return new IccKekEncryptedData(ByteArray.of(iccPrivateKeyCrtComponents.q).getBytes());
            }

            @Override
            public IccKekEncryptedData getDp() {
                return new IccKekEncryptedData(ByteArray.of(iccPrivateKeyCrtComponents.dp).getBytes());
            }

            @Override
            public IccKekEncryptedData getDq() {
                return new IccKekEncryptedData(ByteArray.of(iccPrivateKeyCrtComponents.dq).getBytes());
            }
        };

        try {
            return mCryptoEngine.exchangeIccKekForLocalDek(mDekEncryptedIccKek, mEncryptedDekKey, encryptedKey);
        } catch (GeneralSecurityException e) {
            return new LocalDekEncryptedData(ByteArray.of("").getBytes());
        }
    }


    /**
     * Returns null for null input; otherwise returns a view whose getters convert each JSON field
     * through ByteArray.of on every call.
     */
    public static AlternateContactlessPaymentData buildAlternateContactlessPaymentData(final AlternateContactlessPaymentDataJson alternateContactlessPaymentData) {
        if (alternateContactlessPaymentData == null) {
            return null;
        }
        return new AlternateContactlessPaymentData() {
            @Override
            public byte[] getAid() {
                return ByteArray.of(alternateContactlessPaymentData.aid).getBytes();
            }

            @Override
            public byte[] getPaymentFci() {
                return ByteArray.of(alternateContactlessPaymentData.paymentFci).getBytes();
            }

            @Override
            public byte[] getgpoResponse() {
                return ByteArray.of(alternateContactlessPaymentData.gpoResponse).getBytes();
            }

            @Override
            public byte[] getCiacDecline() {
                // Unlike the other getters, ciacDecline is checked first, so a missing value gives
                // null instead of going through ByteArray.of.
                return alternateContactlessPaymentData.ciacDecline != null ? ByteArray.of(alternateContactlessPaymentData.ciacDecline).getBytes() : null;
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return ByteArray.of(alternateContactlessPaymentData.cvrMaskAnd).getBytes();
            }
        };
    }

}
