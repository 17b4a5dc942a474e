/*
 * STAND-IN (part of the remote-management stand-in, see CmsdServer): the card profile it provisions for a
 * digitized token, in the profile's version 2 JSON form (read by the SDK's DigitizedCardProfileV2Json): the
 * token PAN, the wallet data (mobile PIN as cardholder verification), the contactless data (PPSE and payment
 * FCI, GPO answer, records with the magstripe and EMV data and CDOL1, issuer application data, CIAC and CVR
 * masks, CD-CVM always) with the ICC RSA key, its CRT parts encrypted with the ICC key-encryption key sent
 * beside it, and the remote-payment data.
 */
package stubs.cmsd;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

public final class CardProfiles {

    /** The payment application (Mastercard credit/debit). */
    public static final String AID = "A0000000041010";
    /** CDA, cardholder verification, terminal risk management; EMV mode. */
    public static final String AIP = "1980";
    /** Amount, other amount, country, TVR, currency, date, type, UN, terminal type, data authentication
     *  code, ICC dynamic number, CVM results, time (46 bytes). */
    public static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F37049F35019F45029F4C089F34039F2103";
    static final String IAD = "0110" + "A00000000000" + "0000" + "0000000000000000";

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
        String track2 = pan + "D" + card.expiry + "201" + "0000000000000F";
        String track1 = ascii("B" + pan + "^CARDHOLDER/TOKEN^" + card.expiry + "201" + "000000000000");
        JSONArray records = new JSONArray()
                .put(record("0C", tlv("70", tlv("56", track1) + tlv("9F62", "00000000000E") + tlv("9F63", "0000000007F0")
                        + tlv("9F64", "03") + tlv("9F65", "000E") + tlv("9F66", "07F0") + tlv("9F67", "03") + tlv("9F6B", track2))))
                .put(record("14", tlv("70", tlv("5A", pan) + tlv("5F24", card.expiry + "31") + tlv("8C", CDOL1))));
        JSONObject icc = new JSONObject();
        BigInteger[] parts = {card.iccKey.key.getCrtCoefficient(), card.iccKey.key.getPrimeP(), card.iccKey.key.getPrimeQ(),
                card.iccKey.key.getPrimeExponentP(), card.iccKey.key.getPrimeExponentQ()};
        String[] names = {"u", "p", "q", "dp", "dq"};
        for (int i = 0; i < parts.length; i++)
            icc.put(names[i], CmsdServer.hex(CmsdCrypto.ecb(true, iccKek, CmsdCrypto.pad(card.iccKey.part(parts[i])))));
        JSONObject contactless = new JSONObject()
                .put("aid", AID)
                .put("ppseFci", tlv("6F", tlv("84", "325041592E5359532E4444463031") + tlv("A5", tlv("BF0C",
                        tlv("61", tlv("4F", AID) + tlv("87", "01"))))))
                .put("paymentFci", tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", ascii("MASTERCARD")) + tlv("9F38", "9F3501"))))
                .put("gpoResponse", tlv("77", tlv("82", AIP) + tlv("94", "0801010010010100")))
                .put("cdol1RelatedDataLength", 46)
                .put("issuerApplicationData", IAD)
                .put("pinIvCvc3Track2", "ABCD")
                .put("ciacDecline", "000000")
                .put("ciacDeclineOnPpms", "000000")
                .put("cvrMaskAnd", "FFFFFFFFFFFF")
                .put("cvmModel", "CDCVM_ALWAYS")
                .put("umdGeneration", "GENERATE_VALID_UMD_ON_CDCVM")
                .put("isTransitSupported", true)
                .put("isUsAipMaskingSupported", true)
                .put("iccPrivateKeyCrtComponents", icc)
                .put("records", records);
        JSONObject remote = new JSONObject()
                .put("aip", AIP)
                .put("expiryDate", card.expiry)
                .put("panSequenceNumber", "01")
                .put("track2EquivalentData", track2)
                .put("issuerApplicationData", IAD)
                .put("ciacDecline", "000000")
                .put("cvrMaskAnd", "FFFFFFFFFFFF")
                .put("ucafVersion", "V0")
                .put("umdGeneration", "GENERATE_VALID_UMD_ON_CDCVM")
                .put("cvmModel", "CDCVM_ALWAYS");
        return new JSONObject()
                .put("version", "2.0")
                .put("digitizedCardId", pan + "FFF" + card.tokenUniqueReference.substring(card.tokenUniqueReference.length() - 16))
                .put("pan", pan)
                .put("cardCountryCode", "0840")
                .put("accountType", "CREDIT")
                .put("productType", "CREDIT")
                .put("isTransactionIdRequired", true)
                .put("walletRelatedData", new JSONObject().put("cardholderValidator", "MOBILE_PIN")
                        .put("cvmResetTimeout", 30).put("dualTapResetTimeout", 30))
                .put("contactlessPaymentData", contactless)
                .put("dsrpData", remote);
    }

    private static JSONObject record(String sfi, String value) throws Exception {
        return new JSONObject().put("recordNumber", 1).put("sfi", sfi).put("recordValue", value);
    }

    private static String ascii(String text) {
        return CmsdServer.hex(text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /** BER-TLV with a one- or two-byte length. */
    static String tlv(String tag, String value) {
        int length = value.length() / 2;
        String len = length < 0x80 ? String.format("%02X", length) : length < 0x100 ? String.format("81%02X", length) : String.format("82%04X", length);
        return tag + len + value;
    }
}
