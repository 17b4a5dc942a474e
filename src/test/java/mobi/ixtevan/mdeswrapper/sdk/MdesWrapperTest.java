/*
 * Drives the Mastercard wallet wrapper end to end under Robolectric against a test wallet back-end
 * and its remote-management server, checking what the wrapper reports to its listeners, what it
 * stores and what the servers recorded. setUp clears the wrapper's static singletons, locks and
 * Firebase apps. It then starts the back-end, initializes the wrapper, waits for its SDK and
 * routes pushes back into the wrapper. Tests chain the helpers enroll, digitize, addCard, tap and
 * replenishInANewSession, each needing the state the one before left. Callbacks arrive on other
 * threads as strings in two queues; next reads them and until polls conditions, both idling the
 * main looper between tries.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CustomEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.database.helper.DatabaseHelper;
import com.sylatix.mpsdk.interfaces.WalletSecurityServices;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mobi.ixtevan.crypto.FOOWBC;
import mobi.ixtevan.foohcewrapper.R;
import mobi.ixtevan.hcebasewrapper.config.HceConfig;
import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.listener.EnrollDeviceListener;
import mobi.ixtevan.hcebasewrapper.object.AddCardRequest;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.ManageCardRequest;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;
import mobi.ixtevan.mdeswrapper.BuildConfig;
import mobi.ixtevan.mdeswrapper.listener.EnrollMasterCardListener;
import mobi.ixtevan.mdeswrapper.listener.LCMMasterCardListener;
import mobi.ixtevan.mdeswrapper.mpsdk.CardSelectionManager;
import mobi.ixtevan.mdeswrapper.mpsdk.listener.pin.ChangePinDataProvider;
import mobi.ixtevan.mdeswrapper.sdk.request.DigitizeRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.MdesRoutes;
import stubs.backend.WalletBackend;
import stubs.cmsd.CardProfiles;
import stubs.cmsd.CmsdServer;
import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The Mastercard token jobs through MdesWrapper as FooHceWrapper calls it, against the wallet back-end
 * stand-in (mc/*) and the remote-management stand-in it fronts: enrolment, adding a card, replenishment,
 * a contactless tap, lifecycle, mobile PIN change, an ineligible card.
 */
@RunWith(RobolectricTestRunner.class)
public class MdesWrapperTest {
    /**
     * The mobile PIN set at enrolment; tap unlocks payments with it, and the PIN-change test wraps
     * it as the old PIN for the SDK.
     */
    private static final String PIN = "1234";
    /**
     * A sixteen-digit number, so its last four are "0012" as the stored card must show; setUp also
     * puts it in the step-up list, so cards added with it go through step-up.
     */
    private static final String PAN = "5413330089010012";
    /**
     * Four bytes as eight hex digits, placed inside the first 58 hex digits of CDOL1_DATA that the
     * cryptogram check covers.
     */
    private static final String UN = "1A2B3C4D";
    // CDOL1: amount 15.00, other amount, country, TVR, currency, date, type, UN, terminal type, DAC, ICC
    // dynamic number, CVM results, time
    private static final String CDOL1_DATA = "000000001500" + "000000000000" + "0840" + "0000000000" + "0840" + "261217" + "00" + UN
            + "22" + "0000" + "0000000000000000" + "3F0002" + "101500";

    /**
     * Started anew in every setUp and stopped in tearDown, so no tokens or calls carry over
     * between tests.
     */
    private WalletBackend backend;
    /**
     * The back-end's Mastercard area: server token records by token id, the step-up list and the
     * remote-management server reached through cmsd().
     */
    private MdesRoutes routes;
    private Application app;
    /**
     * Events from the test's own listeners and the payment broadcast, kept apart from sdkEvents so
     * the order of one stream never disturbs assertions on the other.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** What the SDK reports through the wallet's base listener, on its own threads. */
    private final BlockingQueue<String> sdkEvents = new LinkedBlockingQueue<>();
    /**
     * One listener shared by every card job in a test; it keeps the card from the last step-up
     * callback for addCard to read.
     */
    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // A new app process: no SDK, database, Firebase apps, locks or settings left from an earlier test
        for (String name : new String[]{"instance", "firebaseApp", "gcmFirebaseApp"})
            ReflectionHelpers.setStaticField(MdesWrapper.class, name, null);
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        // Starts from an empty list, so the three addSSLCertificate calls below are this test's
        // only certificate entries.
        ReflectionHelpers.setStaticField(MdesManager.class, "sslCertificates", new ArrayList<Integer>());
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
        McbpLoggerInstance.setInstance(null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FirebaseApp.class, "APPS")).clear();
        // Each lock ends with exactly one permit whatever an earlier test left: drainPermits takes
        // all of them (0, 1 or more), then release adds one back.
        for (java.util.concurrent.Semaphore lock : new java.util.concurrent.Semaphore[]{ProvisionMasterCardUtil.tokenizeRequestLock,
                ProvisionMasterCardUtil.tokenActivatedLock, ProvisionMasterCardUtil.tokenCreatedLock, ProvisionMasterCardUtil.tokenizeLocalLock}) {
            lock.drainPermits();
            lock.release();
        }
        app = RuntimeEnvironment.getApplication();
        // A fixed device id, so whatever the wrapper derives from it is the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e4f3a2b9a8b7c6d");
        backend = WalletBackend.start();
        routes = backend.area(MdesRoutes.class);
        // the issuer asks for additional authentication for this card; others are approved
        routes.stepUpPanPrefixes.add(PAN);
        FOOWBC.initialize(app);
        HceConfig config = new HceConfig(app, backend.url(), null, null);
        config.setPushID(WalletBackend.SENDER_ID);
        config.setWithoutSecurityChecks(true);
        config.setHideAlerts(true);
        // As FooHceWrapper.initialize: the certificates the remote-management connection trusts
        MdesWrapper.addSSLCertificate(R.raw.digicert_global_g2_tls_rsa_sha256_2020_ca1);
        MdesWrapper.addSSLCertificate(R.raw.foo_hce_mdes_digicert_2);
        MdesWrapper.addSSLCertificate(R.raw.mdes_entrust_certificate);
        // The SDK is set up asynchronously; until polls for up to about 30 s until DataManager
        // holds it, since the listener and messaging hooks below need it.
        MdesWrapper.initialize(app, config);
        until(() -> DataManager.get().getMcbp() != null);
        // Each SDK callback becomes a tagged string such as "added:" plus the token id, which
        // tests match exactly with next(sdkEvents).
        MdesWrapper.registerMdesBaseListener(new MdesWrapperBaseListener(app, false) {
            @Override public void onMasterCardAdded(HceCard card) { sdkEvents.add("added:" + card.getTokenId()); }
            @Override public void onMasterCardAddedFailure(String last4) { sdkEvents.add("addedFailure:" + last4); }
            @Override public void onMasterCardDeleted(HceCard card) { sdkEvents.add("deleted:" + (card == null ? null : card.getTokenId())); }
            @Override public void onMasterCardPaymentTokenReceived(HceCard card) { sdkEvents.add("keys:" + card.getTokenId()); }
            @Override public boolean onPaymentTokensReceivedFailure(String tokenId, int received, int status) {
                // Records the failure and always returns false: add on an unbounded
                // LinkedBlockingQueue returns true, so the && only decides the return value.
                return sdkEvents.add("keysFailure:" + tokenId) && false;
            }
        });
        // The app's push service hands each push to the SDK
        MdesWrapper.getInstance().getFirebaseMessaging().addMessageListener(m -> MdesWrapper.getInstance().handlePushNotification(app, m));
        // Both the Firebase and the GCM messaging objects are wired, so a push from either sender
        // reaches handlePushNotification; the new session in replenishInANewSession comes this
        // way.
        MdesWrapper.getInstance().getGCMFirebaseMessaging().addMessageListener(m -> MdesWrapper.getInstance().handlePushNotification(app, m));
    }

    @After
    public void tearDown() {
        // Payments are stopped while the wrapper instance still exists, before either server goes
        // down.
        MdesWrapper.getInstance().stopPayment(app);
        backend.stop();
        routes.cmsd().stop();
    }

    @Test
    public void enrollmentRegistersTheMobileKeysAndPin() throws Exception {
        enroll();

        // paid is the payment app instance id the device stored; the first registration the
        // remote-management server recorded must carry it and the same provider id.
        String paid = DataManager.get().getPaymentAppInstanceID(app);
        CmsdServer.Registration registration = routes.cmsd().registrations().get(0);
        assertEquals(paid, registration.paymentAppInstanceId);
        assertEquals(registration.paymentAppProviderId, DataManager.get().getPaymentAppProviderID(app));
        // the PIN block and the network push token reached remote management; the SDK holds the keys
        assertEquals(PIN, registration.mobilePin);
        assertEquals(DataManager.get().getMastercardPushToken(app), registration.pushToken);
        assertTrue(DataManager.get().getMcbp().isMobileKeySetAvailable());
        assertTrue(!DataManager.get().getBackendPublicKey(app).isEmpty());
    }

    @Test
    public void cardIsAddedThroughEligibilityTermsDigitizeProvisionAndActivation() throws Exception {
        enroll();
        HceCard card = addCard();

        HceCard stored = DataManager.get().getCards(app).get(0);
        assertEquals(CardStatus.ACTIVE, stored.getStatus());
        assertEquals("0012", stored.getLast4DigitsPan());
        // The token number from the server record is sixteen digits, so its last four start at
        // index 12.
        assertEquals(routes.tokens.get(card.getTokenId()).tokenPan.substring(12), stored.getLast4DigitsToken());
        Card sdkCard = MdesGeneralUtils.getCardById(card.getTokenId());
        assertEquals(CardState.ACTIVATED, sdkCard.getCardState());
        assertEquals(CardProfiles.AID, sdkCard.getSupportedAids().next());
        // Five is the count of transaction credentials left after the first replenish, read back
        // through the wrapper.
        assertEquals(5, MdesWrapper.getInstance().getRemainingNumberOfTransactions(app, stored));
        // Order matters: provisioning is confirmed to the server before the first replenish
        // fetches keys.
        assertEquals(Arrays.asList("provision", "notifyProvisioningResult", "replenish"), routes.cmsd().calls());
        assertEquals("PROVISIONED", routes.cmsd().card(card.getTokenId()).state);
    }

    @Test
    public void approvedCardTurnsActiveOnceProvisionedWithoutStepUp() throws Exception {
        enroll();
        // This number is not in the step-up list, so eligibility leads straight to provisioning
        // and no stepUp event reaches events.
        digitize("5413330089010434");

        // no step-up methods: the card is provisioned, and the status push brings ACTIVE
        String added = next(sdkEvents);
        // Only one token exists on the server in this test, so the first key is the new token's
        // id.
        String tur = routes.tokens.keySet().iterator().next();
        assertEquals("added:" + tur, added);
        assertEquals("keys:" + tur, next(sdkEvents));
        // The ACTIVE status arrives by push after the SDK events, so it is polled rather than read
        // once.
        until(() -> DataManager.get().getCards(app).get(0).getStatus() == CardStatus.ACTIVE);
        assertTrue(events.isEmpty() && !DataManager.get().getCards(app).get(0).isBeingDigitized());
        assertEquals("ACTIVE", routes.tokens.get(tur).status);
        assertEquals(CardState.ACTIVATED, MdesGeneralUtils.getCardById(tur).getCardState());
        assertEquals(5, MdesWrapper.getInstance().getRemainingNumberOfTransactions(app, DataManager.get().getCards(app).get(0)));
    }

    @Test
    public void stepUpMethodsAndTokenStatusAreReadFromTheServer() throws Exception {
        enroll();
        HceCard card = addCard();

        // Asks the server again for the step-up methods of a card already active; the answer must
        // list the same two methods as at digitize.
        MdesWrapper.getInstance().getAuthenticationMethods(app, card, card.getTokenId(), listener);
        assertEquals("stepUp:TEXT_TO_CARDHOLDER_NUMBER,EMAIL_TO_CARDHOLDER_ADDRESS", next());

        // the issuer suspends the token; the status refresh brings it to the device
        routes.tokens.get(card.getTokenId()).status = "SUSPENDED";
        // getToken reads the server status; the change reaches the stored card asynchronously,
        // hence until.
        MdesWrapper.getInstance().getToken(app, card.getTokenId());
        until(() -> DataManager.get().getCards(app).get(0).getStatus() == CardStatus.SUSPENDED);
    }

    @Test
    public void usedUpKeysAreReplenishedInANewSession() throws Exception {
        enroll();
        HceCard card = addCard();
        replenishInANewSession(card);
        // Ten matches the five credentials held after provisioning plus the five fetched in the
        // new session.
        assertEquals(10, routes.cmsd().card(card.getTokenId()).issued());
    }

    @Test
    public void tapIsAnsweredWithCryptogramsOfTheIssuedKeys() throws Exception {
        enroll();
        tap(addCard());
    }

    @Test
    public void keysRollOverAndTheCardStillPaysAndIsReplenished() throws Exception {
        enroll();
        HceCard card = addCard();

        WalletSecurityServices security = DataManager.get().getMcbp().getWalletSecurityServices();
        // Rotates all four key kinds in turn; the tap and replenishment that follow check the card
        // still works under the new keys.
        security.rolloverDatabaseStorageKeys();
        security.rolloverRemoteManagementKeyEncryptionKey();
        security.rolloverLocalDataEncryptionKey();
        security.rolloverWalletDataEncryptionKey();

        // the SDK reports a failed rollover only in its log
        for (ShadowLog.LogItem log : ShadowLog.getLogs())
            assertTrue(log.msg, !log.msg.contains("Rollover failed"));
        tap(card);
        replenishInANewSession(card);
    }

    /** A tap answered with cryptograms of keys the stand-in issued, till the app reports the payment done. */
    private void tap(HceCard card) throws Exception {
        // Registered before processTransactionComplete, which leads to the broadcast that puts
        // "paid" in events; registering later would lose it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { events.add("paid"); }
        }, new IntentFilter("foo_mdes_transaction_complete"));
        MdesWrapper.getInstance().startListeningForPayments(app, card, PIN);

        // The APDUs go in the order a terminal sends them; the first response must list the card's
        // AID, and the AID select must end in 9000.
        assertTrue(hex(apdu(card, "00A404000E325041592E5359532E444446303100")).contains(CardProfiles.AID));
        assertTrue(hex(apdu(card, "00A4040007" + CardProfiles.AID + "00")).endsWith("9000"));
        // The GPO response is kept for its AIP (tag 82), which is part of the cryptogram input.
        String gpo = hex(apdu(card, "80A800000D830B226C008000000000000840" + "00"));
        // The read record must carry the token number from the server, not the card PAN.
        assertTrue(hex(apdu(card, "00B2011400")).contains(routes.tokens.get(card.getTokenId()).tokenPan));
        // Generate AC carries CDOL1_DATA; the response holds the ATC, the IAD and the cryptograms
        // parsed below.
        String response = hex(apdu(card, "80AE80002E" + CDOL1_DATA + "00"));
        MdesWrapper.getInstance().processTransactionComplete();
        assertEquals("paid", next());

        // ARQC: UMD cryptogram in 9F26, CVR and MD cryptogram in 9F10, over CDOL data, AIP, ATC and CVR
        String atc = value(response, "9F36");
        String iad = value(response, "9F10");
        // The first 58 hex digits of CDOL1_DATA are the 29 bytes from amount through the
        // unpredictable number, leaving terminal type onward out; iad.substring(4, 16) takes bytes
        // 2 to 7 of the IAD.
        byte[] input = Utils.fromHexStringToByteArray(CDOL1_DATA.substring(0, 58) + value(gpo, "82") + atc + iad.substring(4, 16));
        CmsdServer.Credential keys = routes.cmsd().card(card.getTokenId()).credential(Integer.parseInt(atc, 16));
        assertEquals("80", value(response, "9F27"));
        assertEquals(hex(retailMac(keys.contactlessUmd, input)), value(response, "9F26"));
        // The last 16 hex digits of the IAD are the 8-byte MD cryptogram.
        assertEquals(hex(retailMac(keys.contactlessMd, input)), iad.substring(iad.length() - 16));
    }

    /** Used-up keys replenished in a new session, as the server ended the one the card was provisioned in. */
    private void replenishInANewSession(HceCard card) throws Exception {
        // Drops the card's local credentials so the count reads 0 and the next check has a card to
        // replenish.
        MdesGeneralUtils.getCardById(card.getTokenId()).deleteTransactionCredentials();
        assertEquals(0, MdesWrapper.getInstance().getRemainingNumberOfTransactions(app, card));
        // With the server's sessions ended, the first replenish attempt must fail and is reported
        // as keysFailure through the base listener.
        routes.cmsd().expireSessions();
        MdesWrapper.getInstance().checkCardsToReplenish(app);
        assertEquals("keysFailure:" + card.getTokenId(), next(sdkEvents));

        // The second check asks for a new session, which arrives by push and lets this replenish
        // succeed.
        MdesWrapper.getInstance().checkCardsToReplenish(app);

        assertEquals("keys:" + card.getTokenId(), next(sdkEvents));
        assertEquals(5, MdesWrapper.getInstance().getRemainingNumberOfTransactions(app, card));
        // a new session was asked for and came by a push from the network's sender
        List<String> calls = routes.cmsd().calls();
        // Only the last three calls are compared, since earlier ones depend on what ran before in
        // the test.
        assertEquals(Arrays.asList("replenish", "requestSession", "replenish"), calls.subList(calls.size() - 3, calls.size()));
    }

    @Test
    public void suspendResumeAndDeleteReachServerDeviceAndSdk() throws Exception {
        enroll();
        HceCard card = addCard();
        String tur = card.getTokenId();

        // Success comes as "lcm:ok" before the status reaches the device, so each status is then
        // polled.
        MdesWrapper.getInstance().manageMasterCard(app, card, LcmType.suspend, lcm());
        assertEquals("lcm:ok", next());
        until(() -> DataManager.get().getCards(app).get(0).getStatus() == CardStatus.SUSPENDED);
        assertEquals(CardState.SUSPENDED, MdesGeneralUtils.getCardById(tur).getCardState());
        assertEquals("SUSPENDED", routes.tokens.get(tur).status);

        MdesWrapper.getInstance().manageMasterCard(app, card, LcmType.resume, lcm());
        assertEquals("lcm:ok", next());
        until(() -> DataManager.get().getCards(app).get(0).getStatus() == CardStatus.ACTIVE);
        assertEquals(CardState.ACTIVATED, MdesGeneralUtils.getCardById(tur).getCardState());

        // Deletion goes through deleteToken with LcmType.delete rather than manageMasterCard.
        MdesWrapper.getInstance().deleteToken(app, card, LcmType.delete, lcm());
        assertEquals("lcm:ok", next());
        // the SDK deleted the card at remote management (the local list was emptied already)
        assertEquals("deleted:null", next(sdkEvents));
        assertEquals("DELETED", routes.cmsd().card(tur).state);
        assertEquals("DEACTIVATED", routes.tokens.get(tur).status);
        assertTrue(DataManager.get().getCards(app).isEmpty());
        assertNull(MdesGeneralUtils.getCardById(tur));
        // a card already deleted can not be suspended
        MdesWrapper.getInstance().manageMasterCard(app, card, LcmType.suspend, lcm());
        assertEquals("lcm:" + ErrorCode.ERROR_LCM, next());
    }

    @Test
    public void mobilePinChangeBindsTheNextKeysToTheNewPin() throws Exception {
        enroll();
        HceCard card = addCard();
        CmsdServer.Registration registration = routes.cmsd().registrations().get(0);

        // Old and new PIN are both wrapped as the wallet wraps them for the SDK.
        DataManager.get().getMcbp().getCardManager().changeWalletPin(new ChangePinDataProvider(wallet(PIN), wallet("5678")));
        // The server updates its registration object in place, so this same object is polled.
        until(() -> "5678".equals(registration.mobilePin));
        // the keys bound to the old PIN are dropped; the next ones are bound to the new PIN
        until(() -> MdesWrapper.getInstance().getRemainingNumberOfTransactions(app, card) == 0);
        // Replenishment is started by hand once the count is zero; five new credentials must come
        // back.
        MdesWrapper.getInstance().checkCardsToReplenish(app);
        until(() -> MdesWrapper.getInstance().getRemainingNumberOfTransactions(app, card) == 5);
        // Index 10 lies past the five credentials held since provisioning, so it is one issued
        // after the PIN change.
        assertEquals("5678", routes.cmsd().card(card.getTokenId()).credential(10).mobilePin);
    }

    @Test
    public void aPaymentWithTheDefaultCardLeavesTheNextToANewDefault() throws Exception {
        CardSelectionManager selection = DataManager.get().getCardSelectionManager();
        // No enrolment is needed: the selection manager is checked alone, with proxy cards and a
        // card manager that maps "first" to first and any other id to second.
        Card first = proxy(Card.class, null);
        Card second = proxy(Card.class, null);
        CardManager cards = proxy(CardManager.class, id -> "first".equals(id) ? first : second);
        selection.setAsDefaultCardForContactlessPayment("first");
        // Each setAsDefault call replaces the previous default, so the active card follows the
        // last one set.
        assertSame(first, selection.getActiveCard(PaymentContext.CONTACTLESS, cards));
        selection.setAsDefaultCardForContactlessPayment("second");
        assertSame(second, selection.getActiveCard(PaymentContext.CONTACTLESS, cards));
    }

    /** The interface answering getCardById through the function and true to every other boolean question. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Card> byId) {
        // args[0] is the id passed to getCardById; methods returning anything other than boolean
        // get null.
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> method.getName().equals("getCardById") ? byId.apply((String) args[0])
                        : method.getReturnType() == boolean.class ? (Object) true : null);
    }

    @Test
    public void cardOutsideTheMastercardRangeIsRefused() throws Exception {
        enroll();

        // This number lies outside the Mastercard range, so the wrapper refuses it before any
        // server token or digitize request is made.
        MdesWrapper.getInstance().provisionMasterCardPan(app, null, null, "4111111111111111", "12", "2031", "123", "JANE DOE", false, false, listener);

        // Both the error code and the description from the wrapper's own string resource are
        // matched.
        assertEquals("failure:" + ErrorCode.ERROR_DEVICE_NOT_SUPPORTED + ":" + app.getString(mobi.ixtevan.mdeswrapper.R.string.device_not_supported), next());
        assertTrue(routes.tokens.isEmpty());
        assertNull(MdesWrapper.getInstance().getDitizeRequest(app));
    }

    private void enroll() throws Exception {
        // The three callbacks map to "enrolled", "failure:" plus code, or "exception:"; anything
        // but "enrolled" fails the test.
        MdesWrapper.getInstance().enrollDevice(app, PIN, new EnrollDeviceListener() {
            @Override public void onEnrollDeviceSuccess() { events.add("enrolled"); }
            @Override public void onEnrollDeviceFailure(HceError e) { events.add("failure:" + e.getErrorCode()); }
            @Override public void handleException(String e) { events.add("exception:" + e); }
        });
        assertEquals("enrolled", next());
    }

    /**
     * Eligibility with terms, digitize after they are accepted, the token-created push and
     * provisioning, step-up by text message, activation with the code sent; the card's keys arrive.
     */
    private HceCard addCard() throws Exception {
        digitize(PAN);
        // The PAN is in the step-up list, so digitize ends in the step-up callback with these two
        // methods.
        assertEquals("stepUp:TEXT_TO_CARDHOLDER_NUMBER,EMAIL_TO_CARDHOLDER_ADDRESS", next());
        // listener.card is set by onStepUpRequestGot on an SDK thread; the field is volatile for
        // this read.
        HceCard card = listener.card;
        String paid = MdesWrapper.getInstance().getPaymentAppInstanceID(app);
        // The choice "1" must lead to the text-message method being chosen.
        MdesWrapper.getInstance().requestActivationCode(app, paid, card, "1", listener);
        assertEquals("chosen:TEXT_TO_CARDHOLDER_NUMBER", next());
        // The activation code is read straight from the server's token record.
        MdesWrapper.getInstance().activate(app, paid, card.getTokenId(), routes.tokens.get(card.getTokenId()).activationCode, card, listener);
        assertEquals("enrolled:" + card.getTokenId(), next());
        // The SDK's own callbacks follow the wrapper's, the card first and then its keys.
        assertEquals("added:" + card.getTokenId(), next(sdkEvents));
        assertEquals("keys:" + card.getTokenId(), next(sdkEvents));
        until(() -> DataManager.get().getCards(app).get(0).getStatus() == CardStatus.ACTIVE);
        // The card is read back from storage rather than the listener's copy, so it carries the
        // stored ACTIVE status.
        return DataManager.get().getCards(app).get(0);
    }

    /** Eligibility with terms, then digitize after they are accepted. */
    private void digitize(String pan) throws Exception {
        MdesWrapper.getInstance().provisionMasterCardPan(app, null, null, pan, "12", "2031", "123", "JANE DOE", false, false, listener);
        // Terms come back first; the digitize request saved with them supplies the eligibility
        // data digitize needs.
        assertEquals("terms:" + MdesRoutes.TERMS, next());
        DigitizeRequest request = MdesWrapper.getInstance().getDitizeRequest(app);
        // The card data must match what eligibility saw for the same pan.
        MdesWrapper.getInstance().digitize(app, new AddCardRequest(pan, "12", "2031", null, "123", "JANE DOE", false, false),
                request.getEncPaymentInstrument(), request.getEligibilityReceipt(), request.getTermsAndConditionsAssetId(),
                "2026-12-17T10:00:00Z", request.getResponseHost(), "123", false, false, listener);
    }

    private byte[] apdu(HceCard card, String command) throws Exception {
        // The command is hex; the response bytes end with the two-byte status word.
        return MdesWrapper.getInstance().processAPDU(app, card, Utils.fromHexStringToByteArray(command));
    }

    /** The PIN wrapped as the wallet wraps it for the SDK. */
    private static WalletDekEncryptedData wallet(String pin) {
        // The PIN is first encrypted with the build's shared key passed as hex, then wrapped by
        // the SDK's wallet crypto API.
        return DataManager.get().getMcbp().getWalletSecurityServices().getWalletCryptoApi().encryptWalletData(new CustomEncryptedData(
                MdesGeneralUtils.encryptData(pin.getBytes(), Utils.fromByteArrayToHexString(BuildConfig.SHARED_KEY))));
    }

    private LCMMasterCardListener lcm() {
        // A fresh listener per call; every outcome lands in events as "lcm:" plus ok or the error
        // code.
        return new LCMMasterCardListener() {
            @Override public void onMasterCardLCMSuccess() { events.add("lcm:ok"); }
            @Override public void onMasterCardLCMFailure(HceError error) { events.add("lcm:" + error.getErrorCode()); }
            @Override public void handleException(String s) { events.add("exception:" + s); }
        };
    }

    private class Listener implements EnrollMasterCardListener {
        volatile HceCard card;

        @Override public void onManageCard(Context context, ManageCardRequest request) { events.add("manage:" + request.getLcmType()); }
        @Override public void onStepUpRequestGot(ArrayList<StepUpRequest> stepUps, HceCard card) {
            this.card = card;
            StringBuilder methods = new StringBuilder();
            for (StepUpRequest s : stepUps)
                methods.append(methods.length() == 0 ? "" : ",").append(s.getMethod());
            events.add("stepUp:" + methods);
        }
        @Override public void onStepUpRequestChosen(StepUpRequest s) { events.add("chosen:" + s.getMethod()); }
        @Override public void onDigitizeMasterCardSuccess(HceCard card, String tur, String cardId, String a, String b, String c, ArrayList<StepUpRequest> s) { events.add("digitized:" + tur); }
        @Override public void onEnrollMasterCardSuccess(HceCard card) { events.add("enrolled:" + card.getTokenId()); }
        /**
         * Failure events carry both code and description, so the refused-card test can match the
         * two.
         */
        @Override public void onEnrollMasterCardFailure(HceError error) { events.add("failure:" + error.getErrorCode() + ":" + error.getErrorDescription()); }
        @Override public void handleException(String s) { events.add("exception:" + s); }
        @Override public void onMasterCardTermsAndConditionsGot(String text, String id) { events.add("terms:" + text); }
        @Override public void onRemoteManagementExceptionThrown(Context context) { events.add("remoteManagementException"); }
    }

    private String next() throws InterruptedException {
        return next(events);
    }

    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        // Up to 1500 rounds of 20 ms, about 30 s; each round first runs main-looper work so
        // callbacks posted there can add their event.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = queue.poll(20, TimeUnit.MILLISECONDS);
            if (event != null)
                return event;
        }
        // No event in that time fails the test.
        throw new AssertionError("no event");
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Same bound as next; the final assert fails on a condition still false after about 30 s.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The value of a tag in a GENERATE AC response (template 77, one-byte lengths). */
    private static String value(String response, String tag) {
        // Starts at 4 to skip template tag 77 and its one-byte length, and stops 4 short to leave
        // out the status word.
        for (int i = 4; i < response.length() - 4; ) {
            // A first tag byte with its low five bits all set marks a two-byte tag: 9F gives 4 hex
            // digits, 82 gives 2.
            int tagLength = (Integer.parseInt(response.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String t = response.substring(i, i + tagLength);
            // The length is in bytes, so the value spans twice as many hex digits; e.g. 9F36 02
            // 0003 yields "0003".
            int length = Integer.parseInt(response.substring(i + tagLength, i + tagLength + 2), 16);
            String v = response.substring(i + tagLength + 2, i + tagLength + 2 + 2 * length);
            if (t.equals(tag))
                return v;
            i += tagLength + 2 + 2 * length;
        }
        throw new AssertionError(tag + " not in " + response);
    }

    /** ISO 9797-1 MAC algorithm 3 (DES, key halves A and B), padding method 2. */
    private static byte[] retailMac(byte[] key, byte[] data) throws Exception {
        // Padding always adds a 0x80 byte: 16 bytes grow to 24 with 0x80 at index 16 and zeros
        // after.
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        Cipher a = Cipher.getInstance("DES/ECB/NoPadding");
        a.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
        // h starts at zero and each block is XORed in before encryption under the first key half,
        // giving a CBC chain.
        byte[] h = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++)
                h[j] ^= padded[i + j];
            h = a.doFinal(h);
        }
        Cipher b = Cipher.getInstance("DES/ECB/NoPadding");
        b.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES"));
        // Decrypt under the second half, then encrypt under the first, as the final step of
        // algorithm 3.
        return a.doFinal(b.doFinal(h));
    }

    private static String hex(byte[] bytes) {
        return Utils.fromByteArrayToHexString(bytes);
    }
}
