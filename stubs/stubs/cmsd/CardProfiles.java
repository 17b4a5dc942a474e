/*
 * STAND-IN (part of the remote-management stand-in, see CmsdServer): the card profile it provisions for a
 * digitized token, in the profile's first JSON form (no "version"; read by the SDK's
 * DigitizedCardProfileV1Json): the digitized card id from the token PAN, the contactless data (PPSE and
 * payment FCI, GPO answer, records with track 2, PAN and expiry, CDOL1, issuer application data, CIAC and
 * CVR masks) and the ICC RSA key, its CRT parts encrypted with the ICC key-encryption key sent beside it.
 */
package stubs.cmsd;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

final class CardProfiles {

    /** The payment application (Mastercard credit/debit). */
    static final String AID = "A0000000041010";

    private CardProfiles() {
    }

    /** The card's ICC RSA key; every CRT part is written with the length of a prime. */
    static final class IccKey {
        final RSAPrivateCrtKey key;

        private IccKey(RSAPrivateCrtKey key) {
            this.key = key;
        }

        static IccKey generate() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                return new IccKey((RSAPrivateCrtKey) generator.generateKeyPair().getPrivate());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        byte[] part(BigInteger value) {
            int length = (key.getModulus().bitLength() + 15) / 16;
            byte[] raw = value.toByteArray();
            byte[] out = new byte[length];
            int copy = Math.min(raw.length, length);
            System.arraycopy(raw, raw.length - copy, out, length - copy, copy);
            return out;
        }
    }

    static JSONObject profile(CmsdServer.Card card, byte[] iccKek) throws Exception {
        String pan = card.tokenPan;
        String track2 = pan + "D" + card.expiry + "201" + "0000000000000";
        JSONArray records = new JSONArray()
                .put(record(1, "0C", tlv("70", tlv("57", even(track2)) + tlv("5F20", "202F") + tlv("9F6B", even(track2)))))
                .put(record(1, "14", tlv("70", tlv("5A", even(pan)) + tlv("5F24", card.expiry + "31") + tlv("5F34", "00")
                        + tlv("8C", "9F02069F03069F1A0295055F2A029A039C019F3704") + tlv("8E", "000000000000000042031E031F03"))));
        JSONObject contactless = new JSONObject()
                .put("aid", AID)
                .put("ppseFci", tlv("6F", tlv("84", "325041592E5359532E4444463031") + tlv("A5", tlv("BF0C",
                        tlv("61", tlv("4F", AID) + tlv("87", "01"))))))
                .put("paymentFci", tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", "4D617374657243617264") + tlv("87", "01"))))
                .put("gpoResponse", tlv("77", tlv("82", "1980") + tlv("94", "08010100" + "10010100")))
                .put("cdol1RelatedDataLength", "2B")
                .put("issuerApplicationData", "0110A00000000000000000000000000000FF")
                .put("pinIvCvc3Track2", "0000")
                .put("ciacDecline", "000000")
                .put("ciacDeclineOnPpms", "000000")
                .put("cvrMaskAnd", "FFFFFFFFFFFF")
                .put("iccPrivateKeyCrtComponents", new JSONObject()
                        .put("u", encrypted(card.iccKey, card.iccKey.key.getCrtCoefficient(), iccKek))
                        .put("p", encrypted(card.iccKey, card.iccKey.key.getPrimeP(), iccKek))
                        .put("q", encrypted(card.iccKey, card.iccKey.key.getPrimeQ(), iccKek))
                        .put("dp", encrypted(card.iccKey, card.iccKey.key.getPrimeExponentP(), iccKek))
                        .put("dq", encrypted(card.iccKey, card.iccKey.key.getPrimeExponentQ(), iccKek)))
                .put("records", records);
        return new JSONObject()
                .put("digitizedCardId", (pan + "FFFFFFFFFFFFFFFFFFF").substring(0, 19) + card.tokenUniqueReference.substring(card.tokenUniqueReference.length() - 13))
                .put("mppLiteModule", new JSONObject()
                        .put("cardRiskManagementData", new JSONObject().put("crmCountryCode", "0840"))
                        .put("contactlessPaymentData", contactless))
                .put("businessLogicModule", new JSONObject().put("cvmResetTimeout", 30).put("dualTapResetTimeout", 30));
    }

    private static String encrypted(IccKey key, BigInteger part, byte[] iccKek) throws Exception {
        return CmsdServer.hex(CmsdCrypto.ecb(true, iccKek, CmsdCrypto.pad(key.part(part))));
    }

    private static JSONObject record(int number, String sfi, String value) throws Exception {
        return new JSONObject().put("recordNumber", number).put("sfi", sfi).put("recordValue", value);
    }

    private static String even(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    /** BER-TLV with a one- or two-byte length. */
    static String tlv(String tag, String value) {
        int length = value.length() / 2;
        String len = length < 0x80 ? String.format("%02X", length) : length < 0x100 ? String.format("81%02X", length) : String.format("82%04X", length);
        return tag + len + value;
    }
}
