/*
 * Drives the Visa wallet wrapper end to end under Robolectric against a test wallet back-end,
 * checking listener results, stored token data and the server's records. setUp clears the
 * DataManager and broadcast singletons and the crypto cipher, makes sure WorkManager is set up,
 * starts the back-end, initializes the wrapper and waits until the cipher is set. Tests build on
 * untilStepUp and provision, which enroll the device, accept terms, choose the SMS step-up and
 * validate the passcode. Every callback lands as one object in a shared list, read back by class
 * through WrapperEvents.
 */
package mobi.ixtevan.vtswrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mobi.ixtevan.WrapperEvents;
import mobi.ixtevan.crypto.FOOWBC;
import mobi.ixtevan.hcebasewrapper.config.HceConfig;
import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.listener.EnrollDeviceListener;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.ManageCardRequest;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.vtswrapper.listener.LCMVisaCardListener;
import mobi.ixtevan.vtswrapper.listener.VisaCardEventListener;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartySdk;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenDetails;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenStatus;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.BaseVtsWrapper;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.VtsGeneralUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.VisaRoutes;
import stubs.backend.WalletBackend;
import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The Visa token jobs through BaseVtsWrapper as FooHceWrapper calls them, against the wallet back-end
 * stand-in: enrolment and provisioning with step-up, payment APDUs, lifecycle, replenishment, OTP rules.
 */
@RunWith(RobolectricTestRunner.class)
public class VtsThirdPartyWrapperTest {
    /**
     * Sixteen digits, so its last four from index 12 are checked on the stored card.
     */
    private static final String PAN = "4111111111111111";
    private static final String PPSE = "00A404000E325041592E5359532E444446303100";
    private static final String SELECT = "00A4040007" + VisaRoutes.AID + "00";
    private static final String READ_RECORD = "00B2030C00";
    // PDOL data: TTQ (no CVM asked), amount 10.000 IQD, other amount, country, TVR, currency, date, type, UN
    private static final String GPO = "80A8000023" + "8321" + "36000000" + "000000010000" + "000000000000" + "0368"
            + "0000000000" + "0368" + "261217" + "00" + "1A2B3C4D" + "00";

    private WalletBackend backend;
    private VisaRoutes routes;
    private Application app;
    /**
     * Copy-on-write, as callbacks add from SDK threads while the test thread reads.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // A new app process: no settings, keys, tokens or selection cached from an earlier test.
        for (String name : new String[]{"instance", "provisionedTokens"}) {
            Field field = DataManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Cleared so the until at the end of setUp waits for this test's initialization, not an
        // earlier one.
        VtsThirdPartySdk.fooVtsCryptoEngineCipher = null;
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9a8b7c6d5e4f3a2b");
        // getInstance throws IllegalStateException while WorkManager is uninitialized; only then
        // is it initialized here.
        try {
            WorkManager.getInstance();
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        backend = WalletBackend.start();
        routes = backend.area(VisaRoutes.class);
        FOOWBC.initialize(app);
        HceConfig config = new HceConfig(app, backend.url(), null, null);
        config.setupVisaConfiguration("zaincash-app", "wallet-42");
        config.setPushID(WalletBackend.SENDER_ID);
        config.setWithoutSecurityChecks(true);
        config.setWithLogEnabled(false);
        config.setHideAlerts(true);
        BaseVtsWrapper.initialize(app, config);
        // Initialization finishes asynchronously; the cipher being set shows the wrapper is ready
        // for the tests.
        until(() -> VtsThirdPartySdk.fooVtsCryptoEngineCipher != null);
    }

    @After
    public void tearDown() {
        // Payments stop first, then the back-end, which the next setUp starts anew.
        BaseVtsWrapper.getInstance().stopPayment(app);
        backend.stop();
    }

    @Test
    public void provisioningWithStepUpStoresTheTokenAndItsKey() throws Exception {
        HceCard card = provision();
        assertEquals(CardStatus.ACTIVE, card.getStatus());
        VisaRoutes.VisaToken token = routes.token(card.getTokenId());
        assertEquals("ACTIVE", token.status);
        assertEquals(PAN.substring(12), card.getLast4DigitsPan());
        // the token number came signed and encrypted to the device key, the key encrypted to it too
        TokenDetails stored = DataManager.get().getProvisionedTokens(app).get(card.getTokenId());
        // The stored token and key must equal what the server issued for this token id.
        assertEquals(token.tokenPan, stored.getToken(app));
        assertArrayEquals(token.luk, stored.getLimitedUseKey().getKey(app));
        assertEquals(token.api, stored.getLimitedUseKey().getApi());
        // the card data reached the server in its fields (name, PAN, expiry in their places)
        assertEquals(PAN, token.enrollment.pan);
        assertEquals("JANE DOE", token.enrollment.name);
        assertEquals("2031", token.enrollment.year);
    }

    @Test
    public void gpoAndReadRecordAreAnsweredWithACryptogramOfTheIssuedKey() throws Exception {
        HceCard card = provision();
        // Payments need prepareCardForPayment before the APDUs; tearDown's stopPayment ends them.
        BaseVtsWrapper.getInstance().prepareCardForPayment(app, card);
        assertTrue(ok(apdu(card, PPSE)));
        assertTrue(ok(apdu(card, SELECT)));
        byte[] gpo = apdu(card, GPO);
        assertTrue(ok(gpo));
        // The GPO response is parsed into its primitive tags with the template opened.
        HashMap<String, String> tags = tlv(CryptoUtils.byteArrayToHex(gpo));
        VisaRoutes.VisaToken token = routes.token(card.getTokenId());
        // Tag 57 holds the token number, then the D separator.
        assertTrue(tags.get("57").startsWith(token.tokenPan + "D"));
        // The ATC is 1 for this first GPO on the issued key.
        assertEquals("0001", tags.get("9F36"));
        // the cryptogram: MAC over the terminal data, AIP, ATC and issuer application data, with the issued key
        byte[] command = CryptoUtils.hexToByteArray(GPO);
        // Bytes 11 to 40 of the command skip the 5-byte header, tag 83 with its length, and the
        // 4-byte TTQ, leaving the 29 bytes of amount through unpredictable number.
        byte[] data = CryptoUtils.hexToByteArray(CryptoUtils.byteArrayToHex(Arrays.copyOfRange(command, 11, 40))
                + tags.get("82") + tags.get("9F36") + tags.get("9F10"));
        // Recomputed with the key the server issued, so any change in key or data order shows as a
        // mismatch.
        assertEquals(mac(token.luk, data), tags.get("9F26"));
        assertTrue(tags.get("9F10").contains(token.api));

        HashMap<String, String> record = tlv(CryptoUtils.byteArrayToHex(apdu(card, READ_RECORD)));
        // 9F24 carries the account reference as hex of its bytes.
        assertEquals(CryptoUtils.byteArrayToHex(token.enrollment.paymentAccountReference.getBytes()), record.get("9F24"));
        assertEquals("0" + VisaRoutes.TOKEN_REQUESTOR_ID, record.get("9F19"));
    }

    @Test
    public void suspendResumeAndDeleteReachTheServerAndThePayments() throws Exception {
        HceCard card = provision();
        manage(card, LcmType.suspend);
        assertEquals("SUSPENDED", routes.token(card.getTokenId()).status);
        // The status is read from the card store the wrapper keeps.
        assertEquals(CardStatus.SUSPENDED, VtsGeneralUtil.getCardForTokenId(app, card.getTokenId()).getStatus());
        BaseVtsWrapper.getInstance().prepareCardForPayment(app, card);
        apdu(card, PPSE);
        apdu(card, SELECT);
        // not ready to pay
        assertEquals("6986", CryptoUtils.byteArrayToHex(apdu(card, GPO)));
        BaseVtsWrapper.getInstance().stopPayment(app);

        manage(card, LcmType.resume);
        assertEquals("ACTIVE", routes.token(card.getTokenId()).status);
        assertEquals(TokenStatus.ACTIVE, DataManager.get().getProvisionedTokens(app).get(card.getTokenId()).getTokenStatus());

        manage(card, LcmType.delete);
        assertEquals("DELETED", routes.token(card.getTokenId()).status);
        // After delete the card and its token details are gone from both device stores.
        assertNull(VtsGeneralUtil.getCardForTokenId(app, card.getTokenId()));
        assertNull(DataManager.get().getProvisionedTokens(app).get(card.getTokenId()));
    }

    @Test
    public void theKeyIsReplenishedWhenItsPaymentsAreUsed() throws Exception {
        // One payment per key: the single GPO and read record below use it up.
        routes.maxPayments = 1;
        HceCard card = provision();
        VisaRoutes.VisaToken token = routes.token(card.getTokenId());
        byte[] firstKey = token.luk;
        BaseVtsWrapper.getInstance().prepareCardForPayment(app, card);
        apdu(card, PPSE);
        apdu(card, SELECT);
        apdu(card, GPO);
        assertTrue(ok(apdu(card, READ_RECORD)));
        // the last payment of the key starts the replenishment, signed with the old key
        until(() -> !Arrays.equals(firstKey, token.luk) && backend.calls().contains("visa/confirmreplenish"));
        until(() -> Arrays.equals(token.luk, DataManager.get().getProvisionedTokens(app).get(card.getTokenId()).getLimitedUseKey().getKey(app)));
        TokenDetails stored = DataManager.get().getProvisionedTokens(app).get(card.getTokenId());
        // The new key starts with zero payments.
        assertEquals(0, stored.getLimitedUseKey().getNumberOfPayments());
        assertEquals(token.api, stored.getLimitedUseKey().getApi());
        assertEquals(1, token.tvls.size());
        // One transaction log entry was sent, holding the GPO's unpredictable number.
        assertTrue(token.tvls.get(0).contains("|1A2B3C4D|1|"));
    }

    @Test
    public void aWrongPasscodeFailsAndTheLimitDeletesTheCard() throws Exception {
        routes.maxOtpVerifications = 1;
        HceCard card = untilStepUp();
        // A passcode sure to differ from the real one: "111111" if the real one is "000000", else
        // "000000".
        BaseVtsWrapper.getInstance().validateOtp(app, card, "000000".equals(routes.lastOtp(card.getTokenId())) ? "111111" : "000000", listener);
        assertEquals(ErrorCode.ERROR_VALIDATING_OTP, next(HceError.class).getErrorCode());
        // one verification allowed and used: the next one is refused on the phone and the card dropped
        BaseVtsWrapper.getInstance().validateOtp(app, card, routes.lastOtp(card.getTokenId()), listener);
        ManageCardRequest delete = next(ManageCardRequest.class);
        assertEquals(LcmType.delete, delete.getLcmType());
        assertEquals(ErrorCode.ERROR_OTP_VERIFIED_ALLOWED_NUMBER_EXCEEDED, next(HceError.class).getErrorCode());
        // The server saw only the first attempt; the second was stopped on the device.
        assertEquals(1, backend.calls().stream().filter("visa/validateotp"::equals).count());
    }

    @Test
    public void aPasscodeAskedForAgainWithinTheRequestLimitIsSent() throws Exception {
        // the limits the server gives: one verification, but three requests
        routes.maxOtpVerifications = 1;
        HceCard card = untilStepUp();
        // The SMS step-up id the server gave, reused for a second passcode request.
        String sms = routes.token(card.getTokenId()).stepUpIds.get(0);
        BaseVtsWrapper.getInstance().submitIDandVstepUpMethod(app, card, new StepUpRequest("OTPSMS", null, null, sms), listener);
        assertEquals("OTPSMS", next(StepUpRequest.class).getMethod());
    }

    // --- jobs ---

    private HceCard untilStepUp() throws Exception {
        // Each call waits for its callback before the next, so events are taken in order.
        BaseVtsWrapper.getInstance().enrollDevice(app, listener);
        assertEquals("enrolled", next(String.class));
        BaseVtsWrapper.getInstance().provisionVisaPan(app, null, null, PAN, "12", "31", null, "123", "JANE DOE", false, false, listener);
        // onTermsAndConditionsGot adds {id, description}; element 0 is the id provisionToken
        // needs.
        String termsId = next(String[].class)[0];
        BaseVtsWrapper.getInstance().provisionToken(app, "", null, "123", termsId, false, false, listener);
        @SuppressWarnings("unchecked")
        ArrayList<StepUpRequest> options = (ArrayList<StepUpRequest>) next(ArrayList.class);
        HceCard card = next(HceCard.class);
        // The card stays inactive until its passcode is validated.
        assertEquals(CardStatus.INACTIVE, card.getStatus());
        assertEquals("OTPSMS", options.get(0).getMethod());
        // Chooses the SMS method, so the server issues a passcode that lastOtp can read.
        BaseVtsWrapper.getInstance().submitIDandVstepUpMethod(app, card, options.get(0), listener);
        assertEquals("OTPSMS", next(StepUpRequest.class).getMethod());
        return card;
    }

    private HceCard provision() throws Exception {
        HceCard card = untilStepUp();
        // The right passcode from the server; the activated card is the next HceCard event.
        BaseVtsWrapper.getInstance().validateOtp(app, card, routes.lastOtp(card.getTokenId()), listener);
        return next(HceCard.class);
    }

    private void manage(HceCard card, LcmType type) throws Exception {
        BaseVtsWrapper.getInstance().manageVisaCard(app, null, card, type, listener);
        // Each lifecycle call must end in the "lcm" event from onVisaCardLCMSuccess.
        assertEquals("lcm", next(String.class));
    }

    private byte[] apdu(HceCard card, String command) throws Exception {
        return BaseVtsWrapper.getInstance().processAPDU(app, card, CryptoUtils.hexToByteArray(command), null);
    }

    private static boolean ok(byte[] response) {
        // 9000 is the success status word that ends an APDU response.
        return CryptoUtils.byteArrayToHex(response).endsWith("9000");
    }

    /** Primitive tags of a response (templates 77 / 70 opened), for one-byte and 81 lengths. */
    private static HashMap<String, String> tlv(String hex) {
        HashMap<String, String> tags = new HashMap<>();
        int i = 0;
        // The last four hex digits are the status word, not TLV data.
        hex = hex.substring(0, hex.length() - 4);
        while (i < hex.length()) {
            // A first byte with its low five bits set marks a two-byte tag, as 9F36 or 9F10.
            int tagLength = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tag = hex.substring(i, i + tagLength);
            i += tagLength;
            int length = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            // Length 0x81 means the real length is in the next byte, e.g. 81 A0 gives 160 bytes.
            if (length == 0x81) {
                length = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
            }
            // For templates 77 and 70 only the header is skipped, so the loop goes on into their
            // contents.
            if (tag.equals("77") || tag.equals("70"))
                continue;
            tags.put(tag, hex.substring(i, i + length * 2));
            i += length * 2;
        }
        return tags;
    }

    /**
     * The cryptogram as the issuer checks it: data zero-padded to 8-byte blocks, chained by encryption under
     * the key's first half, then decrypt under the second half and encrypt under the first (each half in the
     * first 8 bytes of a DESede key, as CryptogramUtil uses it).
     */
    private static String mac(byte[] key, byte[] data) throws Exception {
        // Zero padding to whole blocks: 29 bytes become 32, and a length already a multiple of 8
        // gets no extra block.
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        // The first block starts the chain, the same as XORing it into a zero start value.
        byte[] chain = Arrays.copyOf(padded, 8);
        for (int i = 8; i < padded.length; i += 8) {
            chain = des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), chain);
            for (int j = 0; j < 8; j++)
                chain[j] ^= padded[i + j];
        }
        // Closing steps: encrypt under the first half, decrypt under the second, encrypt under the
        // first.
        chain = des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), chain);
        chain = des(Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), chain);
        return CryptoUtils.byteArrayToHex(des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), chain));
    }

    private static byte[] des(int mode, byte[] half, byte[] block) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        // The half fills the first 8 of 24 key bytes, the rest left zero by copyOf; the zero IV
        // makes one-block CBC equal ECB.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(half, 24), "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(block);
    }

    // --- callbacks ---

    private void until(BooleanSupplier condition) {
        WrapperEvents.until(condition, events);
    }

    private <T> T next(Class<T> type) {
        return WrapperEvents.next(events, type);
    }

    /**
     * Each callback adds one object to events, typed so next(Class) can tell them apart; a step-up
     * adds two.
     */
    private class Listener implements VisaCardEventListener, LCMVisaCardListener, EnrollDeviceListener {
        @Override public void onEnrollDeviceSuccess() { events.add("enrolled"); }
        @Override public void onEnrollDeviceFailure(HceError hceError) { events.add(hceError); }
        @Override public void onVisaCardLCMSuccess() { events.add("lcm"); }
        @Override public void onVisaCardLCMFailure(HceError hceError) { events.add(hceError); }
        @Override public void onProvisionVisaCardSuccess(HceCard card, String tokenReferenceID, String signature, String cvv,
                                                         String cardId, String vPanEnrollmentId, ArrayList<StepUpRequest> steps) { events.add(card); }
        @Override public void onEnrollVisaCardSuccess(HceCard card) { events.add(card); }
        @Override public void onValidateVisaCardSuccess(Context context, HceCard card) { events.add(card); }
        @Override public void onEnrollVisaCardFailure(HceError hceError) { events.add(hceError); }
        @Override public void onTermsAndConditionsGot(String id, String description) { events.add(new String[]{id, description}); }
        @Override public void onStepUpRequestGot(ArrayList<StepUpRequest> steps, HceCard card) { events.add(steps); events.add(card); }
        @Override public void onStepUpRequestChosen(StepUpRequest stepUpRequest) { events.add(stepUpRequest); }
        /**
         * Only the status is recorded.
         */
        @Override public void onOTPLimitsExceeded(HceCard card, CardStatus status, boolean create) { events.add(status); }
        /**
         * Exceptions become HceError with ERROR_EXCEPTION, so a test waiting for an HceError
         * receives them too.
         */
        @Override public void handleException(String exception) { events.add(new HceError(exception, ErrorCode.ERROR_EXCEPTION)); }
        @Override public void onManageCard(Context context, ManageCardRequest request) { events.add(request); }
    }

    @Test
    public void withAlertsOnTooManyPasscodeRequestsStillDeleteTheCard() throws Exception {
        // One passcode request allowed, so the second one in this test is past the limit.
        routes.maxOtpRequests = 1;
        // Alerts are turned on for this test only, as setUp's config hides them.
        DataManager.get().setShowAlerts(app, true);
        HceCard card = untilStepUp();
        // a passcode asked for again past the limit: the app's context shows no dialog, so the card is dropped at once
        BaseVtsWrapper.getInstance().submitIDandVstepUpMethod(app, card, new StepUpRequest("OTPSMS", null, null, null), listener);
        assertEquals(LcmType.delete, next(ManageCardRequest.class).getLcmType());
    }
}
