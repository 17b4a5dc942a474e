/*
 * Builds SingleUseKey objects from stored V110TransactionCredential entries, re-encrypting their
 * sensitive fields with encryptDataUsingLocalDekKey. For each entry, the four session-key byte
 * arrays are encrypted, the ATC bytes become an int, and the IDN is cut to 8 bytes and encrypted.
 * The card ID, info and hash are copied as they are. All results go into an anonymous
 * SingleUseKey, with one output element per input entry, in the same order.
 */
package com.sylatix.upgrade.builder;

import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.database.utils.DatabaseUtils;
import com.sylatix.upgrade.models.V110TransactionCredential;

import java.security.GeneralSecurityException;
import java.util.List;

public class TransactionCredentailsBuilderEncrypted {

    public static SingleUseKey[] exchangeTransactionCredentialEncryption(List<V110TransactionCredential> v110SingleUseKeys,
                                                                         DatabaseUpgradeCrypto crypto) throws GeneralSecurityException {

        // The array is sized to the input list, so an empty list yields an empty array.
        SingleUseKey[] suk = new SingleUseKey[v110SingleUseKeys.size()];

        for (int i = 0; i < v110SingleUseKeys.size(); i++) {

            byte[] sukClMd = crypto.encryptDataUsingLocalDekKey(v110SingleUseKeys.get(i).getSukClMd())
                    .getEncryptedData();

            byte[] sukClUmd = crypto.encryptDataUsingLocalDekKey(v110SingleUseKeys.get(i).getSukClUmd())
                    .getEncryptedData();

            byte[] sukRpMd = crypto.encryptDataUsingLocalDekKey(v110SingleUseKeys.get(i).getSukRpMd())
                    .getEncryptedData();

            byte[] sukRpUmd = crypto.encryptDataUsingLocalDekKey(v110SingleUseKeys.get(i).getSukRpUmd())
                    .getEncryptedData();

            // The ATC bytes are rendered as hex and parsed in base 16, e.g. {0x01, 0x2C} gives
            // "012C" and then 300; a value above 0x7FFFFFFF makes parseInt throw
            // NumberFormatException.
            int atc = Integer.parseInt(DatabaseUtils.byteArrayToHexString(v110SingleUseKeys.get(i).getAtc()), 16);

            String cardId = v110SingleUseKeys.get(i).getCardId();

            byte[] info = v110SingleUseKeys.get(i).getSukInfo();

            byte[] hash = v110SingleUseKeys.get(i).getHash();

            byte[] idn;
            // A failure encrypting the IDN is rethrown as IllegalArgumentException, while failures
            // for the session keys above propagate as the checked GeneralSecurityException.
            try {
                idn = crypto.encryptDataUsingLocalDekKey(getFormattedIdn(v110SingleUseKeys.get(i).getIdn()))
                        .getEncryptedData();

            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("Invalid IDN", e);
            }

            // The getters return the locals captured for this entry; the UMD session-key getters
            // and getTimestamp return null, and setStatus and wipe do nothing.
            suk[i] = new SingleUseKey() {
                @Override
                public byte[] getSessionKeyContactlessUmd() {
                    return null;
                }

                @Override
                public byte[] getSessionKeyRemotePaymentUmd() {
                    return null;
                }

                @Override
                public byte[] getSessionKeyContactlessMd() {
                    return sukClMd;
                }

                @Override
                public byte[] getSessionKeyRemotePaymentMd() {
                    return sukRpMd;
                }

                @Override
                public byte[] getInfo() {
                    return info;
                }

                @Override
                public int getAtc() {
                    return atc;
                }

                @Override
                public byte[] getSukContactlessUmd() {
                    return sukClUmd;
                }

                @Override
                public byte[] getSukRemotePaymentUmd() {
                    return sukRpUmd;
                }

                @Override
                public byte[] getIdn() {
                    return idn;
                }

                @Override
                public byte[] getHash() {
                    return hash;
                }

                @Override
                public String getId() {
                    return cardId;
                }

                @Override
                public void setStatus(int i) {

                }

                @Override
                public String getTimestamp() {
                    return null;
                }

                @Override
                public void wipe() {
                }

            };

        }

        return suk;

    }

    /**
     * A 16-byte IDN yields its last 8 bytes (indexes 8 to 15), and an 8-byte IDN is returned as
     * the same array; null or any other length throws IllegalArgumentException.
     */
    private static byte[] getFormattedIdn(byte[] idn) {
        if (idn != null && idn.length == 16) {
            byte[] temp = new byte[8];
            System.arraycopy(idn, 8, temp, 0, 8);
            return temp;
        } else if (idn != null && idn.length == 8) {
            return idn;
        }
        throw new IllegalArgumentException("Invalid IDN");
    }

}
