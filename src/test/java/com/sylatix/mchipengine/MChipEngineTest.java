/*
 * Drives the engine with raw command APDUs, DSRP inputs and QRC inputs, using a profile built in
 * engine(), and checks the responses, status words and logs that reach the wallet callbacks.
 * data() answers the profile interfaces through a dynamic proxy over name-value pairs. Wallet
 * plays the consent, CD-CVM, credentials and listener roles and queues each log, incident and
 * abort for next(). TestCrypto records every cryptogram input, so tests can recompute the expected
 * MACs with its static mac(). A tap runs SELECT, GPO, READ RECORD, then GENERATE AC or COMPUTE
 * CRYPTOGRAPHIC CHECKSUM, and the tests show commands sent out of that order are refused.
 */
package com.sylatix.mchipengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.sylatix.mchipengine.authentication.AuthenticationManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;
import com.sylatix.mchipengine.walletinterface.walletprofile.CommonData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
import com.sylatix.mchipengine.walletinterface.walletprofile.QrcData;
import com.sylatix.mchipengine.walletinterface.walletprofile.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The engine driven as the wallet drives it: terminal APDU scripts for taps, DSRP and QRC inputs.
 * The wallet's callbacks (crypto, consent, CD-CVM, credentials, listener) are played by small
 * classes below; the crypto computes its cryptograms as truncated SHA-256 over key name and input.
 */
@RunWith(RobolectricTestRunner.class)
public class MChipEngineTest {

    /**
     * Appears in record 2 as 5A and in the track data of record 1; the QRC test expects it back in
     * 5A, and the transaction id hashes it.
     */
    private static final String PAN = "5413330089010012";
    private static final String AID = "A0000000041010";
    private static final String AIP = "1980"; // CDA, CVM, terminal risk management; EMV mode
    /**
     * Its first two bytes, 0110, open the 9F10 that GENERATE AC returns, and the engine's CVR, the
     * terminal's 9F45 and the MD cryptogram follow them.
     */
    private static final String IAD = "0110" + "A00000000000" + "0000" + "0000000000000000";
    /**
     * The values of these tags add up to 6+6+2+5+2+3+1+4+1+2+8+3 = 43 bytes = 0x2B, which matches
     * getCdol1RelatedDataLength and the Lc that generateAc sends.
     */
    private static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F37049F35019F45029F4C089F3403";
    /**
     * The FCI answered to SELECT PPSE; it lists AID under 4F with priority 01.
     */
    private static final String PPSE_FCI = tlv("6F", tlv("84", "325041592E5359532E4444463031"),
            tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID), tlv("87", "01")))));
    /**
     * The magstripe record; the magstripe test expects it back with the UDOL 9F69 appended inside
     * template 70.
     */
    private static final String RECORD_1 = tlv("70", tlv("56", hex("B5413330089010012^TEST/CARD^2512201000000000000")),
            tlv("9F62", "00000000000E"), tlv("9F63", "0000000007F0"), tlv("9F64", "03"),
            tlv("9F65", "000E"), tlv("9F66", "07F0"), tlv("9F67", "03"),
            tlv("9F6B", "5413330089010012D25122010000000000000F"));
    /**
     * Read as SFI 2 record 1; its 8C tells the terminal which data GENERATE AC must carry.
     */
    private static final String RECORD_2 = tlv("70", tlv("5A", PAN), tlv("5F24", "251231"), tlv("8C", CDOL1));
    /**
     * 830B carries 11 bytes of PDOL data (1 + 8 + 2), so the GPO Lc is 0D: 2 bytes of tag and
     * length plus 11.
     */
    private static final String GPO_DATA = "830B" + "22" + "6C00800000000000" + "0840"; // 9F35, 9F1D, 9F1A
    private static final String UN = "12345678";

    private final Wallet mWallet = new Wallet();
    private final TestCrypto mCrypto = new TestCrypto();
    /**
     * An instance field, so that a test can replace record 1 before engine() builds the profile
     * from it.
     */
    private String mRecord1 = RECORD_1;

    @Before
    public void resetSharedState() {
        // The engine keeps these statics across instances; without clearing them, one test's
        // counter or previous tap would reach the next test.
        AuthenticationManager.clearTransactionCounter();
        ContactlessTransactionContext.clearPreviousTapContext();
    }

    @Test
    public void contactlessTapAnswersFromProfileAndEndsInOnlineCryptogramAndLog() throws Exception {
        MChipEngine engine = engine(true);

        assertEquals(PPSE_FCI + "9000", send(engine, "00A404000E325041592E5359532E444446303100"));
        // The PDOL asks for the profile's entry, then the engine's own 9F1D and 9F1A
        assertEquals(tlv("6F", tlv("84", AID), tlv("A5", tlv("50", hex("MASTERCARD")), tlv("9F38", "9F35019F1D089F1A02")))
                + "9000", send(engine, "00A4040007" + AID + "00"));
        // The GPO answer is the profile's getGpoResponse as given.
        assertEquals(tlv("77", tlv("82", AIP), tlv("94", "0801010010010100")) + "9000", send(engine, "80A800000D" + GPO_DATA + "00"));
        // P2 0x14 selects SFI 2: 2 shifted left by 3 is 0x10, plus 4.
        assertEquals(RECORD_2 + "9000", send(engine, "00B2011400"));
        // P1 80 asks for an ARQC, and 3F0002 are the CVM results sent in 9F34.
        Map<MChipByteArray, TlvObject> gac = responseTemplate(send(engine, generateAc("80", "000000001500", "3F0002")));

        String input = MChipByteArray.of(mCrypto.mInputs.get(0)).toHexString();
        String cvr = "A50000020000"; // CD-CVM performed and successful, ARQC; domestic
        // The cryptogram input is the CDOL values up to the UN, then the AIP, the ATC and the CVR.
        // The ATC is 0001 because this test's TestCrypto counter starts at 0 and setContext raised
        // it once.
        assertEquals("000000001500" + "000000000000" + "0840" + "0000000000" + "0840" + "240115" + "00" + UN
                + AIP + "0001" + cvr, input);
        // CID 80 matches the online cryptogram that was asked for.
        assertEquals("80", value(gac, "9F27"));
        assertEquals("0001", value(gac, "9F36"));
        // The application cryptogram is the UMD key's MAC over the same input that was recorded.
        assertEquals(hex(TestCrypto.mac(KeyType.UMD, mCrypto.mInputs.get(0))), value(gac, "9F26"));
        // CVR, the data authentication code the terminal sent back, the MD cryptogram
        assertEquals("0110" + cvr + "ABCD" + hex(TestCrypto.mac(KeyType.MD, mCrypto.mInputs.get(0))), value(gac, "9F10"));
        assertEquals("001000", value(gac, "DF4B"));

        // next() waits up to 5 s, so the log may be delivered on another thread.
        ContactlessLog log = (ContactlessLog) mWallet.next();
        assertSame(TransactionOutcome.AUTHORIZE_ONLINE, log.getTransactionOutcome());
        assertSame(TerminalTechnology.CONTACTLESS_EMV, log.getTerminalInformation().getTerminalTechnology());
        // The log's authorized amount is the 9F02 sent in GENERATE AC.
        assertEquals("000000001500", MChipByteArray.of(log.getTransactionInformation().getAuthorizedAmount()).toHexString());
        // Read off the CVM results: the terminal sent no mobile support indicator, which only magstripe uses
        assertSame(ExpectedUserActionOnPoi.NONE, log.getTransactionInformation().getExpectedUserActionOnPoi());
        // The transaction id is SHA-256 over the PAN, the returned cryptogram and the UN, taken as
        // hex.
        assertEquals(hex(sha256OfHex(PAN + value(gac, "9F26") + UN)), MChipByteArray.of(log.getTransactionId()).toHexString());
        // The tap is over: the next SELECT starts a new one
        assertEquals(PPSE_FCI + "9000", send(engine, "00A404000E325041592E5359532E444446303100"));
        engine.stopContactlessTransaction();
    }

    @Test
    public void magstripeTapAnswersCvc3sThroughComputeCryptographicChecksum() throws Exception {
        // Only the magstripe data of the primary AID is valid: GPO clears "EMV mode" and points at record 1
        MChipEngine engine = engine(false);
        send(engine, "00A4040007" + AID + "00");
        // The AFL lists only SFI 1 record 1, the magstripe record.
        assertEquals(tlv("77", tlv("82", "1900"), tlv("94", "08010100")) + "9000", send(engine, "80A800000D" + GPO_DATA + "00"));
        // The first record carries the UDOL, here the default one: the numeric unpredictable number
        assertEquals(tlv("70", RECORD_1.substring(4) + tlv("9F69", "9F6A04")) + "9000", send(engine, "00B2010C00"));
        // COMPUTE CRYPTOGRAPHIC CHECKSUM with Lc 04, carrying the UDOL data, a UN of 00001234.
        Map<MChipByteArray, TlvObject> ccc = responseTemplate(send(engine, "802A8E800400001234" + "00"));

        // The CVC3 input is the profile's getPinIvCvc3Track2, the UN and the ATC of the first
        // context.
        byte[] transactionData = MChipByteArray.of("ABCD" + "00001234" + "0001").getBytes();
        // Each mac is 8 bytes, 16 hex digits; substring(12) keeps the last 4 digits, so CVC3 is
        // the MAC's last 2 bytes.
        assertEquals(hex(TestCrypto.mac(KeyType.UMD, transactionData)).substring(12), value(ccc, "9F61"));
        assertEquals(hex(TestCrypto.mac(KeyType.MD, transactionData)).substring(12), value(ccc, "9F60"));
        assertEquals("0001", value(ccc, "9F36"));
        ContactlessLog log = (ContactlessLog) mWallet.next();
        assertSame(TransactionOutcome.AUTHORIZE_ONLINE, log.getTransactionOutcome());
        assertSame(TerminalTechnology.CONTACTLESS_MAGSTRIPE, log.getTerminalInformation().getTerminalTechnology());
    }

    @Test
    public void dsrpCryptogramWithoutTypeIsUcafWithItsMask() throws Exception {
        MChipEngine engine = engine(true);
        // The wallet gives no cryptogram type (mpsdk does so for types other than DE55 and UCAF)
        DsrpOutputData output = engine.processDsrp(data(DsrpInputData.class, "getAmount", "05DC", "getCurrencyCode", "0348",
                "getCountryCode", "0348", "getUnpredictableNumber", UN, "getTransactionDate", "240115"));

        // With no type given the output is UCAF, as the name of the test says.
        assertSame(CryptogramDataType.UCAF, output.getCryptogramDataType());
        byte[] input = mCrypto.mInputs.get(0);
        // UCAF V0 keeps only the first CVR byte: CD-CVM successful, ARQC
        assertTrue(hex(input).endsWith(AIP + "0001" + "A50000000000"));
        // PAN sequence number, MD and UMD cryptogram halves, ATC, UN, AIP, key derivation index, CVN
        assertEquals("01" + hex(TestCrypto.mac(KeyType.MD, input)).substring(0, 8)
                        + hex(TestCrypto.mac(KeyType.UMD, input)).substring(8) + "0001" + UN + AIP + "01" + "10",
                hex(Base64.decode(output.getTransactionCryptogramData(), Base64.NO_WRAP)));

        // The wallet now reports no valid credentials, so the next DSRP request must be declined.
        mWallet.mCredentials = false;
        try {
            engine.processDsrp(data(DsrpInputData.class, "getAmount", "05DC", "getCurrencyCode", "0348",
                    "getUnpredictableNumber", UN, "getTransactionDate", "240115", "getCryptogramType", CryptogramDataType.DE55));
            // Reached only if processDsrp returned instead of throwing.
            fail();
        } catch (TransactionDeclinedException expected) {
        }
    }

    @Test
    public void qrcPayloadCarriesCryptogramAndTransactionData() throws Exception {
        MChipEngine engine = engine(true);
        byte[] payload = engine.processQrcTransaction(data(QrcInputData.class, "getAmount", "05DC",
                "getCurrencyCode", "0348", "getCountryCode", "0348", "getTransactionDate", "240115")).getQrcBuffer();

        // The payload is Base64 text; decoded, it holds TLVs, and 61 and then 63 nest inside it.
        Map<MChipByteArray, TlvObject> buffer = TlvObject.parseMultipleTlvsFromBytes(
                MChipByteArray.of(Base64.decode(payload, Base64.NO_WRAP)), 0);
        // 85 holds the ASCII text "CPV01".
        assertEquals(hex("CPV01"), value(buffer, "85"));
        Map<MChipByteArray, TlvObject> application = TlvObject.parseMultipleTlvsFromBytes(
                buffer.get(MChipByteArray.of("61")).getValue(), 0);
        assertEquals(PAN, value(application, "5A"));
        Map<MChipByteArray, TlvObject> transparent = TlvObject.parseMultipleTlvsFromBytes(
                application.get(MChipByteArray.of("63")).getValue(), 0);
        // The QRC cryptogram is the UMD MAC over the first recorded input, as in the tap test.
        assertEquals(hex(TestCrypto.mac(KeyType.UMD, mCrypto.mInputs.get(0))), value(transparent, "9F26"));
        assertEquals("000000001500", value(transparent, "9F02"));
        assertEquals("8000000100", value(transparent, "95"));
        assertEquals("010002", value(transparent, "9F34"));
    }

    @Test
    public void tapWithoutCdCvmWaitsForTheWalletAndMismatchingSecondTapIsDeclined() throws Exception {
        MChipEngine engine = engine(true);
        // isAuthenticated then answers false and getTimeOfLastAuthentication -1.
        mWallet.mAuthenticated = false;
        // Above the CVM limit (CVM results: CD-CVM) the unauthenticated cardholder must act on the device
        Map<MChipByteArray, TlvObject> first = responseTemplate(tap(engine, "000000001500"));
        // CID 00: no online cryptogram is given while the cardholder must still act on the device.
        assertEquals("00", value(first, "9F27"));
        assertEquals("000100", value(first, "DF4B")); // CD-CVM required
        assertSame(TransactionOutcome.WALLET_ACTION_REQUIRED, ((ContactlessLog) mWallet.next()).getTransactionOutcome());

        // Authenticated now, but the terminal changed the amount
        mWallet.mAuthenticated = true;
        Map<MChipByteArray, TlvObject> second = responseTemplate(tap(engine, "000000002000"));
        assertEquals("00", value(second, "9F27"));
        assertEquals("000800", value(second, "DF4B")); // context conflicting
        assertSame(TransactionOutcome.DECLINE_BY_CARD, ((ContactlessLog) mWallet.next()).getTransactionOutcome());
    }

    @Test
    public void refusedCommandsAreAnsweredWithTheirStatusWord() throws Exception {
        MChipEngine engine = engine(true);
        // Each refused command below is also reported to the wallet as an incident.
        assertEquals("6A82", send(engine, "00A4040007A000000004999900")); // unknown application
        // No application is selected yet.
        assertEquals("6985", send(engine, "00B2011400")); // READ RECORD before a selection
        send(engine, "00A4040007" + AID + "00");
        assertEquals("6985", send(engine, generateAc("80", "000000001500", "3F0002"))); // GENERATE AC before GPO
        assertEquals("6D00", send(engine, "80CA9F1700")); // GET DATA
        // Class 00 instead of 80 for GPO.
        assertEquals("6E00", send(engine, "00A800000D" + GPO_DATA + "00")); // wrong class
        // 830A declares 10 bytes, 20 hex digits taken from GPO_DATA, but the PDOL needs 1 + 8 + 2
        // = 11, so the answer is 6700.
        assertEquals("6700", send(engine, "80A800000C830A" + GPO_DATA.substring(4, 24) + "00")); // PDOL data too short
        // These were incidents: the tap goes on
        assertTrue(send(engine, "80A800000D" + GPO_DATA + "00").endsWith("9000"));
        // SFI 2 has only record 1, so record 3 is refused, and the tap is aborted rather than
        // merely reported.
        assertEquals("6A83", send(engine, "00B2031400")); // no such record: the tap ends
        List<Object> events = new ArrayList<>();
        // Seven events: six incidents, for the answers 6A82, 6985, 6985, 6D00, 6E00 and 6700, and
        // one abort for 6A83.
        for (int i = 0; i < 7; i++) {
            events.add(mWallet.next());
        }
        // Removes the single abort, so every event that remains must be an exception.
        assertTrue(events.remove(AbortReason.TERMINAL_ERROR));
        for (Object incident : events) {
            assertTrue(incident instanceof Exception);
        }
    }

    // ---- terminal side

    private static String send(MChipEngine engine, String apdu) {
        // Hex text in, hex text out, status word included.
        return MChipByteArray.of(engine.processApdu(MChipByteArray.of(apdu).getBytes())).toHexString();
    }

    /**
     * A tap without PPSE: SELECT, GPO, READ RECORD of SFI 2, then GENERATE AC with CVM results
     * 010002.
     */
    private static String tap(MChipEngine engine, String amount) {
        send(engine, "00A4040007" + AID + "00");
        send(engine, "80A800000D" + GPO_DATA + "00");
        send(engine, "00B2011400");
        return send(engine, generateAc("80", amount, "010002"));
    }

    /**
     * Builds the 43 bytes of CDOL1 data in the order CDOL1 lists them; 22, ABCD and the eight zero
     * bytes are the 9F35, 9F45 and 9F4C values.
     */
    private static String generateAc(String p1, String amount, String cvmResults) {
        return "80AE" + p1 + "002B" + amount + "000000000000" + "0840" + "0000000000" + "0840" + "240115" + "00" + UN
                + "22" + "ABCD" + "0000000000000000" + cvmResults + "00";
    }

    /**
     * The data objects of template 77, after checking the status word is 9000.
     */
    private static Map<MChipByteArray, TlvObject> responseTemplate(String response) throws Exception {
        // The whole response is given as the assertion message, so a wrong status word shows what
        // came back.
        assertTrue(response, response.endsWith("9000"));
        TlvObject template = TlvObject.parseBytes(MChipByteArray.of(response).getBytes());
        assertEquals("77", template.getTag().toHexString());
        return TlvObject.parseMultipleTlvsFromBytes(template.getValue(), 0);
    }

    private static String value(Map<MChipByteArray, TlvObject> tags, String tag) {
        // A tag that is absent makes get return null, and the test then fails with a
        // NullPointerException.
        return tags.get(MChipByteArray.of(tag)).getValue().toHexString();
    }

    // ---- card profile and wallet

    private MChipEngine engine(boolean isPrimaryAidMchipDataValid) throws Exception {
        // The SFI and record numbers match those the AFLs point at: 1/1 for magstripe, 2/1 for
        // EMV.
        List<Record> records = Arrays.asList(
                data(Record.class, "getSfi", (byte) 1, "getRecordNumber", (byte) 1, "getRecordValue", mRecord1),
                data(Record.class, "getSfi", (byte) 2, "getRecordNumber", (byte) 1, "getRecordValue", RECORD_2));
        MChipEngineProfile profile = data(MChipEngineProfile.class,
                "getCommonData", data(CommonData.class, "getPan", PAN, "getCardCountryCode", "0840", "isTransactionIdRequired", true),
                "getContactlessProfileData", data(ContactlessPaymentData.class, "getPpseFci", PPSE_FCI,
                        "getPaymentFci", tlv("6F", tlv("84", AID), tlv("A5", tlv("50", hex("MASTERCARD")), tlv("9F38", "9F3501"))),
                        "getGpoResponse", tlv("77", tlv("82", AIP), tlv("94", "0801010010010100")), "getAid", AID,
                        "getIssuerApplicationData", IAD, "getCdol1RelatedDataLength", "2B", "getPinIvCvc3Track2", "ABCD",
                        "getRecords", records, "isPrimaryAidMchipDataValid", isPrimaryAidMchipDataValid, "isMagstripeDataValid", true,
                        "getHostUmdConfig", UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM, "getCdCvmModel", CvmModel.FLEXIBLE_CDCVM),
                "getDsrpProfileData", data(DsrpData.class, "getIssuerApplicationData", IAD, "getExpirationDate", "2512",
                        "getTrack2EquivalentData", "5413330089010012D2512201", "getAip", AIP, "getPanSequenceNumber", "01",
                        "getHostUmdConfig", UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM, "getUcafVersion", UcafVersion.V0,
                        "getCdCvmModel", CvmModel.FLEXIBLE_CDCVM),
                "getQrcProfileData", data(QrcData.class, "getIssuerApplicationData", IAD, "getAid", AID, "getAip", AIP,
                        "getExpirationDate", "2512", "getApplicationEffectiveDate", "200101", "getApplicationLabel", hex("MC"),
                        "getApplicationVersionNumber", "0002", "getThirdPartyData", "0000", "getPanSequenceNumber", "01",
                        "getUmdGeneration", UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM, "getCvmModel", CvmModel.FLEXIBLE_CDCVM,
                        "isQrcDataValid", true));
        // The one Wallet object serves all four wallet callback roles; the last four arguments are
        // null.
        return new MChipEngine(profile, mCrypto, mWallet, mWallet, mWallet, mWallet, null, null, null, null);
    }

    /**
     * An implementation of a data interface answering each getter from the name-value pairs; hex
     * text becomes bytes, a getter not given answers null, false or 0.
     */
    @SuppressWarnings("unchecked")
    private static <T> T data(Class<T> type, Object... nameValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            values.put((String) nameValues[i], nameValues[i + 1]);
        }
        // Each interface call looks up the method's name in the map.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object value = values.get(method.getName());
            // A String given for a byte[] getter is taken as hex and converted.
            if (value instanceof String && method.getReturnType() == byte[].class) {
                return MChipByteArray.of((String) value).getBytes();
            }
            // A proxy that returns null from a method with a primitive return type throws, so
            // missing boolean and byte getters answer false and 0.
            if (value == null && method.getReturnType() == boolean.class) {
                return false;
            }
            if (value == null && method.getReturnType() == byte.class) {
                return (byte) 0;
            }
            // toString answers the interface's simple name, and every other getter answers the
            // stored value, or null when none was given.
            return method.getName().equals("toString") ? type.getSimpleName() : value;
        });
    }

    private static final class Wallet implements WalletConsentManager, WalletCdCvmManager, TransactionCredentialsManager,
            WalletContactlessTransactionListener {
        /**
         * Volatile, because the engine may read these from its own thread while the test changes
         * them.
         */
        volatile boolean mAuthenticated = true;
        volatile boolean mCredentials = true;
        private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();

        Object next() throws InterruptedException {
            Object event = mEvents.poll(5, TimeUnit.SECONDS);
            assertTrue("no event from the engine", event != null);
            return event;
        }

        @Override public boolean isConsentGiven() { return true; }
        @Override public boolean isCdCvmEnabled() { return true; }
        @Override public boolean isAuthenticated() { return mAuthenticated; }
        @Override public long getTimeOfLastAuthentication() { return mAuthenticated ? System.currentTimeMillis() : -1; }
        @Override public boolean isCdCvmBlocked() { return false; }
        /**
         * Every credentials check follows this one flag, whatever the scope.
         */
        @Override public boolean hasValidCredentialsFor(CredentialsScope scope) { return mCredentials; }
        @Override public boolean areUmdCredentialsSubjectToCvmFor(TransactionRange range, CredentialsScope scope) { return false; }
        /**
         * All three listener callbacks feed the same queue, in the order the engine calls them.
         */
        @Override public void onContactlessTransactionCompleted(ContactlessLog log) { mEvents.add(log); }
        @Override public void onContactlessTransactionIncident(Exception e) { mEvents.add(e); }
        @Override public void onContactlessTransactionAbort(AbortReason reason, Exception e) { mEvents.add(reason); }
    }

    /**
     * Credentials with a running ATC; cryptograms are the first 8 bytes of SHA-256 over the key's
     * name and the input, RANDOM gives random bytes.
     */
    private static final class TestCrypto implements McbpCrypto2D {
        /**
         * Starts at 0 for each test instance and goes up once for each setContext call.
         */
        private int mAtc;
        /**
         * Holds every cryptogram input in call order; tests read index 0, the first one.
         */
        final List<byte[]> mInputs = new ArrayList<>();

        static byte[] mac(KeyType keyType, byte[] input) {
            // RANDOM keys answer 8 fresh random bytes, which no test can recompute.
            if (keyType == KeyType.RANDOM) {
                byte[] random = new byte[8];
                new SecureRandom().nextBytes(random);
                return random;
            }
            // The first 8 bytes of SHA-256 over the key type's name bytes followed by the input,
            // so MD and UMD give different results for the same input.
            return Arrays.copyOf(sha256OfHex(hex(keyType.name().getBytes()) + hex(input)), 8);
        }

        @Override
        public CryptoContext setContext(KeysContext keysContext, CredentialsScope credentialsScope) {
            // The high byte is 0 and the low byte is the raised counter, so the first context
            // gives 00 01.
            final byte[] atc = {0, (byte) ++mAtc};
            return new CryptoContext() {
                @Override public byte[] getAtc() { return atc; }
                @Override public byte[] getProtectedIdn() { return new byte[8]; }
            };
        }

        @Override
        public byte[] computeApplicationCryptogram(byte[] cryptogramInputData, KeyType keyType) {
            mInputs.add(cryptogramInputData);
            return mac(keyType, cryptogramInputData);
        }

        @Override
        public byte[] computeSignedDynamicData(byte[] idn, byte cid, byte[] cryptogram, byte[] selectedPdolValues,
                                               byte[] gacCommandResponse, byte[] privateData, byte[] un) {
            // SHA-256 over the cryptogram followed by the GENERATE AC response data; the other
            // arguments are not used.
            return sha256OfHex(hex(cryptogram) + hex(gacCommandResponse));
        }

        @Override
        public byte[] computeCvc3(byte[] transactionData, KeyType keyType) {
            return mac(keyType, transactionData);
        }

        @Override
        public byte[] sha1(byte[] data) {
            return digest("SHA-1", data);
        }

        @Override
        public byte[] sha256(byte[] data) {
            return digest("SHA-256", data);
        }
    }

    // ---- bytes

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            // A missing digest algorithm is turned into an unchecked failure, so callers need no
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256OfHex(String hex) {
        // The input is hex text, which is turned into bytes before hashing.
        return digest("SHA-256", MChipByteArray.of(hex).getBytes());
    }

    private static String hex(byte[] bytes) {
        return MChipByteArray.of(bytes).toHexString();
    }

    private static String hex(String text) {
        // Uses the platform's default charset; the texts passed here are ASCII.
        return hex(text.getBytes());
    }

    private static String tlv(String tag, String... values) {
        String value = String.join("", values);
        // The length counts bytes, two hex digits each.
        int length = value.length() / 2;
        // Lengths above 127 get the 81 prefix of the two-byte form, e.g. 200 bytes gives 81C8.
        return tag + (length > 0x7F ? "81" : "") + String.format("%02X", length) + value;
    }

    @Test
    public void magstripeTapWithoutTrack1DataEndsInALog() throws Exception {
        // A profile with track 2 data only: the transaction id cannot be built and is left empty
        mRecord1 = tlv("70", tlv("9F65", "000E"), tlv("9F66", "07F0"), tlv("9F67", "03"),
                tlv("9F6B", "5413330089010012D25122010000000000000F"));
        MChipEngine engine = engine(false);
        send(engine, "00A4040007" + AID + "00");
        send(engine, "80A800000D" + GPO_DATA + "00");
        send(engine, "00B2010C00");
        assertTrue(send(engine, "802A8E800400001234" + "00").endsWith("9000"));

        ContactlessLog log = (ContactlessLog) mWallet.next();
        assertSame(TransactionOutcome.AUTHORIZE_ONLINE, log.getTransactionOutcome());
        // The log still reports online authorization, but with an empty transaction id.
        assertEquals(0, log.getTransactionId().length);
    }
}
