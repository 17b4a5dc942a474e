package mobi.ixtevan.foohcewrapper.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.brararen.zaincash.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mobi.ixtevan.WrapperEvents;
import mobi.ixtevan.hcebasewrapper.config.HceConfig;
import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.CardType;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.listener.EnrollDeviceListener;
import mobi.ixtevan.hcebasewrapper.listener.PushListener;
import mobi.ixtevan.hcebasewrapper.object.AddCardRequest;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.ManageCardRequest;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;
import mobi.ixtevan.hcebasewrapper.object.Transaction;
import mobi.ixtevan.hcebasewrapper.object.TransactionHistory;
import mobi.ixtevan.hcedemo.service.ServiceNfc;
import mobi.ixtevan.localtokenizationwrapper.sdk.LocalSdk;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartySdk;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.LocalRoutes;
import stubs.backend.VisaRoutes;
import stubs.backend.WalletBackend;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.terminal.PaymentTerminal;

/**
 * The facade's jobs for the two back ends the app leaves off (Visa, local tokens), each turned on by the
 * HceConfig given to FooHceWrapper.initialize: enrol, add a card with its step-up, tap through ServiceNfc,
 * suspend / resume / delete; a listener added with addHCEWrapperBaseListener hears the results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FooHceWrapperTest {
    private static final String PAN = "4111111111111111";

    private WalletBackend backend;
    private Application app;
    private FooHceWrapper wrapper;
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // A new app process: no settings, keys, tokens, listeners or payment state from an earlier test.
        reset(mobi.ixtevan.vtswrapper.sdk.util.data.DataManager.class, "instance", "provisionedTokens");
        reset(mobi.ixtevan.localtokenizationwrapper.util.data.DataManager.class, "instance", "provisionedTokens");
        reset(FooHceWrapper.class, "instance", "selectedCardForPayment");
        reset(LocalBroadcastManager.class, "mInstance");
        FooHceWrapper.hceListenersHashMap = new HashMap<>();
        FooHceWrapper.isCardPreparedForPayment = false;
        VtsThirdPartySdk.fooVtsCryptoEngineCipher = null;
        LocalSdk.localCryptoEngineCipher = null;
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "7c6d5e4f3a2b1c0d");
        try {
            WorkManager.getInstance();
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        backend = WalletBackend.start();
    }

    @After
    public void tearDown() {
        MainActivity.isAcitivyopen = false;
        FooHceWrapper.getInstance().stopListeningForPaymentsSync(app, (HceCard) null);
        backend.stop();
        // a new app process for the next test class: the facade's static state goes with the old one
        ReflectionHelpers.setStaticField(FooHceWrapper.class, "initialized", false);
        ReflectionHelpers.setStaticField(FooHceWrapper.class, "instance", null);
        FooHceWrapper.hceListenersHashMap.clear();
    }

    @Test
    public void visaCardIsAddedPaidWithAndManagedThroughTheFacade() throws Exception {
        start(true);
        // enrolled back ends are not enrolled again
        int calls = backend.calls().size();
        enroll();
        assertEquals(calls, backend.calls().size());
        VisaRoutes routes = backend.area(VisaRoutes.class);
        HceCard card = addVisaCard(PAN, "12", "31");
        assertEquals("ACTIVE", routes.token(card.getTokenId()).status);
        assertEquals(card.getTokenId(), wrapper.getCards(app).get(0).getTokenId());
        // no metadata update has come yet
        assertTrue(wrapper.updateCardMetadata(app).isEmpty());

        // each tap uses one of the key's payments
        assertEquals(routes.maxPayments, wrapper.getRemainingNumberOfTransactions(app, card));
        assertTrue(tap(card));
        assertEquals(VisaRoutes.AID, terminal.cardData.get("4F"));
        assertTrue(expect(Transaction.class).isSuccessful());
        assertEquals(routes.maxPayments - 1, wrapper.getRemainingNumberOfTransactions(app, card));

        manage(card, LcmType.suspend, CardStatus.SUSPENDED);
        assertEquals("SUSPENDED", routes.token(card.getTokenId()).status);
        manage(card, LcmType.resume, CardStatus.ACTIVE);
        assertEquals("ACTIVE", routes.token(card.getTokenId()).status);
        manage(card, LcmType.delete, CardStatus.DELETED);
        assertEquals("DELETED", routes.token(card.getTokenId()).status);
        assertTrue(wrapper.getCards(app).isEmpty());
    }

    @Test
    public void localCardIsAddedPaidWithAndManagedThroughTheFacade() throws Exception {
        start(false);
        LocalRoutes routes = backend.area(LocalRoutes.class);
        // a Visa PAN with Visa off goes to the local back end
        AddCardRequest request = new AddCardRequest(PAN, "12", "2030", null, "123", "JANE DOE", false, false);
        request.setAuthorizationCode("tc-accepted");
        wrapper.addCard(app, request);
        HceCard card = expect(HceCard.class);
        assertEquals(CardType.Local, card.getType());
        assertEquals(CardStatus.INACTIVE, card.getStatus());
        String ref = card.getTokenId();
        wrapper.setChosenStepUpMethod(app, card, new StepUpRequest("OTPSMS", "", "", LocalRoutes.verificationMethodIdentifier(ref)));
        until(() -> routes.lastPasscode(ref) != null);
        events.clear();
        wrapper.validateOtp(app, card, routes.lastPasscode(ref));
        assertEquals(CardStatus.ACTIVE, expect(HceCard.class).getStatus());
        assertEquals("ACTIVE", routes.token(ref).status);

        assertTrue(tap(card));
        assertEquals(LocalRoutes.AID, terminal.cardData.get("4F"));
        assertTrue(expect(Transaction.class).isSuccessful());
        assertEquals(routes.keysPerBatch - 1, LocalSdk.getInstance().getTokenData(app, ref).getTokenInfo().getKeys().size());

        manage(card, LcmType.suspend, CardStatus.SUSPENDED);
        assertEquals("SUSPENDED", routes.token(ref).status);
        // a suspended token is not selected at the next tap
        assertFalse(tap(card));
        manage(card, LcmType.resume, CardStatus.ACTIVE);
        assertEquals("ACTIVE", routes.token(ref).status);
        manage(card, LcmType.delete, CardStatus.DELETED);
        assertEquals("DELETED", routes.token(ref).status);
        assertNull(LocalSdk.getInstance().getTokenData(app, ref));
    }

    @Test
    public void visaDebitCardWhoseLocalTokenIsRefusedIsDeleted() throws Exception {
        start(true, true);
        AddCardRequest request = new AddCardRequest(PAN, "12", "31", null, "123", "JANE DOE", true, true);
        wrapper.addCard(app, request);
        wrapper.provisionTokenAfterTsAndCsAccepted(app, request, "", expect(String[].class)[0]);
        // the local token request of a card added by PAN carries no card data, so the local back end
        // refuses it, and the Visa token is rolled back
        until(() -> events.contains(CardStatus.DELETED));
        assertTrue(wrapper.getCards(app).isEmpty());
    }

    @Test
    public void withLocalTokensPushIsRegisteredWithTheLocalBackEnd() throws Exception {
        start(false);
        long registrations = backend.calls().stream().filter("device/registerpush"::equals).count();
        wrapper.registerPush(app, new PushListener() {
            @Override public void onPushRegistrationSuccess() { events.add("registered"); }
            @Override public void onPushRegistrationFailure(HceError hceError) { events.add(hceError); }
            @Override public void handleException(String exception) { events.add(new HceError(exception, null)); }
        });
        assertEquals("registered", expect(String.class));
        assertEquals(registrations + 1, backend.calls().stream().filter("device/registerpush"::equals).count());
    }

    @Test
    public void clearedWalletIsEnrolledAgainAndAnotherUserFindsItEmpty() throws Exception {
        start(true);
        wrapper.clearCache(app);
        // the wallet's key goes with it, so the wait below is for the key initialize makes anew
        assertNull(VtsThirdPartySdk.fooVtsCryptoEngineCipher);
        FooHceWrapper.initialize(app, config(true, false), "user-a");
        until(() -> VtsThirdPartySdk.fooVtsCryptoEngineCipher != null);
        enroll();
        HceCard card = addVisaCard("4242424242424242", "08", "30");
        assertEquals(card.getTokenId(), wrapper.getCards(app).get(0).getTokenId());

        // another user: all three back ends are cleared
        FooHceWrapper.initialize(app, config(true, false), "user-b");
        until(() -> VtsThirdPartySdk.fooVtsCryptoEngineCipher != null);
        assertTrue(wrapper.getCards(app).isEmpty());
        assertNull(DataManager.get().getProvisionedTokens(app));
        assertFalse(wrapper.isDeviceEnrolled(app));
    }

    @Test
    public void enrolmentWithNoSchemeTurnedOnFailsWithoutACall() throws Exception {
        FooHceWrapper.initialize(app, config(false, false));
        FooHceWrapper.getInstance().enrollDevice(app, "", enrollListener);
        until(() -> !events.isEmpty());
        assertTrue(events.get(0) instanceof HceError);
        assertTrue(backend.calls().isEmpty());
    }

    // --- the app's calls ---

    private HceConfig config(boolean visa, boolean local) {
        HceConfig config = new HceConfig(app, backend.url(), null, ServiceNfc.class);
        if (visa)
            config.setupVisaConfiguration("zaincash-app", "wallet-42");
        config.setVisaEnabled(visa);
        config.setMastercardEnabled(false);
        config.setLocalTokenizationEnabled(local);
        config.setPushID(WalletBackend.SENDER_ID);
        config.setWithoutSecurityChecks(true);
        config.setWithLogEnabled(false);
        config.setHideAlerts(true);
        return config;
    }

    /** Initialises the SDK with Visa on (else local tokens on), Mastercard off, and enrols the device. */
    private void start(boolean visa) throws Exception {
        start(visa, !visa);
    }

    private void start(boolean visa, boolean local) throws Exception {
        FooHceWrapper.initialize(app, config(visa, local));
        assertTrue(FooHceWrapper.isInitialized());
        until(() -> (!visa || VtsThirdPartySdk.fooVtsCryptoEngineCipher != null) && (!local || LocalSdk.localCryptoEngineCipher != null));
        wrapper = FooHceWrapper.getInstance();
        FooHceWrapper.addHCEWrapperBaseListener(app, new Listener());
        enroll();
        assertTrue(wrapper.isDeviceEnrolled(app));
    }

    private final EnrollDeviceListener enrollListener = new EnrollDeviceListener() {
        @Override public void onEnrollDeviceSuccess() { events.add("enrolled"); }
        @Override public void onEnrollDeviceFailure(HceError hceError) { events.add(hceError); }
        @Override public void handleException(String exception) { events.add(new HceError(exception, null)); }
    };

    private void enroll() throws Exception {
        wrapper.enrollDevice(app, "", enrollListener);
        assertEquals("enrolled", expect(String.class));
    }

    /** Adds a Visa card through its terms, step-up and passcode; added and activated together. */
    private HceCard addVisaCard(String pan, String month, String year) throws Exception {
        AddCardRequest request = new AddCardRequest(pan, month, year, null, "123", "JANE DOE", false, false);
        wrapper.addCard(app, request);
        String termsId = expect(String[].class)[0];
        wrapper.provisionTokenAfterTsAndCsAccepted(app, request, "", termsId);
        @SuppressWarnings("unchecked")
        ArrayList<StepUpRequest> options = expect(ArrayList.class);
        HceCard card = expect(HceCard.class);
        assertEquals(CardStatus.INACTIVE, card.getStatus());
        wrapper.setChosenStepUpMethod(app, card, options.get(0));
        assertEquals(options.get(0).getMethod(), expect(StepUpRequest.class).getMethod());
        wrapper.validateOtp(app, card, backend.area(VisaRoutes.class).lastOtp(card.getTokenId()));
        assertEquals(CardStatus.ACTIVE, expect(HceCard.class).getStatus());
        card = expect(HceCard.class);
        assertEquals(CardStatus.ACTIVE, card.getStatus());
        return card;
    }

    private PaymentTerminal terminal;

    /** The payment page prepares the card; the phone is held to the terminal (10.000 IQD). */
    private boolean tap(HceCard card) {
        MainActivity.isAcitivyopen = true;
        wrapper.startListeningForPaymentsSync(app, card, "");
        ServiceNfc service = Robolectric.setupService(ServiceNfc.class);
        terminal = new PaymentTerminal(service, new PrintStream(new ByteArrayOutputStream()));
        boolean paid = terminal.tap(10000, 368);
        until(() -> !FooHceWrapper.isCardPreparedForPayment);
        return paid;
    }

    private void manage(HceCard card, LcmType type, CardStatus expected) throws Exception {
        events.clear();
        wrapper.manageCard(app, new ManageCardRequest(card, type, null));
        until(() -> events.contains(expected) || events.stream().anyMatch(HceError.class::isInstance));
        assertTrue(String.valueOf(events), events.contains(expected));
    }

    // --- the listener ---

    private void until(BooleanSupplier condition) {
        WrapperEvents.until(condition, events);
    }

    /** The first event of the type (earlier events of other types dropped); an error fails. */
    private <T> T expect(Class<T> type) {
        while (true) {
            until(() -> !events.isEmpty());
            Object event = events.remove(0);
            if (event instanceof HceError)
                throw new AssertionError("failed: " + ((HceError) event).getErrorCode() + " " + ((HceError) event).getErrorDescription());
            if (type.isInstance(event))
                return type.cast(event);
        }
    }

    private class Listener extends HceWrapperBaseListener {
        Listener() {
            super(app, false);
        }

        @Override public void onTermsAndConditionsGot(String content, String title) { events.add(new String[]{content, title}); }
        @Override public void onCardAdded(HceCard card) { events.add(card); }
        @Override public void onCardAddedFailure(HceError hceError) { events.add(hceError); }
        @Override public void onCardActivated(HceCard card) { events.add(card); }
        @Override public void onCardActivatedFailure() { events.add(new HceError("activation failed", null)); }
        @Override public boolean onCardStatusChanged(HceCard card, CardStatus status, boolean del) { events.add(status); return true; }
        @Override public void onCardStatusChangeFailure(HceCard card, LcmType lcmType, HceError hceError) { events.add(hceError); }
        @Override public void onCardMetaDataChanged(HceCard card) { }
        @Override public void onTransactionComplete(Transaction transaction) { events.add(transaction); }
        @Override public void onTransactionHistoryGot(ArrayList<TransactionHistory> transactions) { }
        @Override public void onCardReplenished(HceCard card, boolean delete) { }
        @Override public void onCardTransactionLimitReached(String provisionId) { }
        @Override public void handleException(String source) { events.add(new HceError(source, null)); }
        @Override public void onStepUpRequestChosen(StepUpRequest request) { events.add(request); }
        @Override public void onStepUpRequestGot(ArrayList<StepUpRequest> options, HceCard card) { events.add(options); }
    }

    private static void reset(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
