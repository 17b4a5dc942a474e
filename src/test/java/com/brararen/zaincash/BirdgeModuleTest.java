/*
 * Runs the whole app under Robolectric with MainApplication and drives it as the JS side would:
 * ReactHost calls bridge methods by name, and PaymentTerminal taps through ServiceNfc, all against
 * one local WalletBackend started for the class. startStandIns publishes the back end's URL and
 * push sender as system properties before any app code runs, and setUp launches MainActivity, then
 * waits until the SDK has its Mcbp object. newProcess clears the SDK's static singletons,
 * database, broadcast manager, Firebase apps and semaphores, so that each test starts as a freshly
 * started process would. Tests share the enrollAndAddCard path and poll for asynchronous results
 * with await.
 */
package com.brararen.zaincash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.FirebaseApp;
import com.sylatix.mpsdk.database.helper.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import mobi.ixtevan.foohcewrapper.sdk.FooHceWrapper;
import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcedemo.HceValues;
import mobi.ixtevan.hcedemo.service.ServiceNfc;
import mobi.ixtevan.mdeswrapper.sdk.DataManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapper;
import mobi.ixtevan.mdeswrapper.sdk.ProvisionMasterCardUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.MdesRoutes;
import stubs.backend.WalletBackend;
import stubs.host.ReactHost;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.terminal.PaymentTerminal;

/**
 * The app from its start (MainApplication, Mastercard on), driven as the JS app drives it through the
 * bridge, and tapped through ServiceNfc, against the back-end stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class BirdgeModuleTest {
  /**
   * Every AddToCard and setdefualtCard call uses this number, and the bridge then addresses the
   * card by its last four digits, 0434, in GetCardById, GetDefaultCardString and DeleteCard.
   */
  private static final String PAN = "5413330089010434";
  /**
   * Static and started once, so tokens from earlier tests stay in its route areas;
   * cardAddedAgainOverItsInactiveTokenIsReplaced therefore counts tokens relative to the size it
   * reads first.
   */
  private static WalletBackend backend;

  private MainApplication app;
  /**
   * Both the terminal and the host print into this buffer, so tests search it for lines such as
   * "event DataFromAndroid true" or "resolved true", and await prints all of it when it times out.
   */
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();
  private ReactHost host;
  private PaymentTerminal terminal;

  @BeforeClass
  public static void startStandIns() {
    // Installed before anything else, so the app's key store calls find a provider from the first
    // one onward.
    AndroidKeyStoreProvider.install();
    // Clears static state that an earlier test class in the same JVM may have left behind, before
    // the back end and the first MainApplication start.
    newProcess();
    backend = WalletBackend.start();
    // Set before Robolectric creates MainApplication, which happens after this method, so the app
    // reads these values at its start.
    System.setProperty("zaincash.backend.url", backend.url());
    System.setProperty("zaincash.push.sender", WalletBackend.SENDER_ID);
  }

  // What a new app process starts without: the SDK's singletons, database, Firebase apps and locks.
  private static void newProcess() {
    // Resetting both the flag and the instance makes the next FooHceWrapper.getInstance initialize
    // again instead of reusing the previous test's wrapper.
    ReflectionHelpers.setStaticField(FooHceWrapper.class, "initialized", false);
    ReflectionHelpers.setStaticField(FooHceWrapper.class, "instance", null);
    FooHceWrapper.hceListenersHashMap.clear();
    FooHceWrapper.isCardPreparedForPayment = false;
    FooHceWrapper.selectedCardForPayment = null;
    for (String name : new String[] {"instance", "firebaseApp", "gcmFirebaseApp"}) {
      ReflectionHelpers.setStaticField(MdesWrapper.class, name, null);
    }
    ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
    // An empty list, so certificates are loaded again rather than appended to the previous test's
    // list.
    ReflectionHelpers.setStaticField(MdesManager.class, "sslCertificates", new ArrayList<Integer>());
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FirebaseApp.class, "APPS")).clear();
    // These locks may be held, or may have extra permits, when a test ends.
    for (Semaphore lock : new Semaphore[] {ProvisionMasterCardUtil.tokenizeRequestLock, ProvisionMasterCardUtil.tokenActivatedLock,
        ProvisionMasterCardUtil.tokenCreatedLock, ProvisionMasterCardUtil.tokenizeLocalLock}) {
      // Draining then releasing always leaves exactly one permit: a lock left at 0 goes to 0 then
      // 1, and one left at 3 goes to 0 then 1.
      lock.drainPermits();
      lock.release();
    }
    MainActivity.isAcitivyopen = false;
  }

  @Before
  public void setUp() {
    app = (MainApplication) RuntimeEnvironment.getApplication();
    // A fixed Android id makes device-derived values the same on every run.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "7a1b2c3d4e5f6071");
    // setup() takes MainActivity through create, start and resume, so its start code runs as on a
    // device.
    Robolectric.buildActivity(MainActivity.class).setup();
    ServiceNfc nfc = Robolectric.setupService(ServiceNfc.class);
    PrintStream out = new PrintStream(output, true);
    terminal = new PaymentTerminal(nfc, out);
    // The runnable lets the host idle the main looper after a call, and the tap callback parses
    // its two string arguments as a long and an int for terminal.tap.
    host = new ReactHost(app.getPackages(), new ReactApplicationContext(app), out,
        () -> shadowOf(Looper.getMainLooper()).idle(), args -> terminal.tap(Long.parseLong(args[0]), Integer.parseInt(args[1])));
    // Bridge calls are made only after this, because the SDK builds its Mcbp object
    // asynchronously.
    await(() -> DataManager.get().getMcbp() != null);
  }

  @After
  public void tearDown() {
    newProcess();
  }

  @Test
  public void cardIsEnrolledAddedListedPaidWithAndDeleted() {
    HceCard card = enrollAndAddCard();
    // Enrolling and adding a card sends this event to the JS side through the host.
    assertTrue(output.toString().contains("event DataFromAndroid true"));
    assertEquals(1, ((com.facebook.react.bridge.WritableArray) host.call("GetCards")).toArrayList().size());
    assertEquals(1, host.call("getCountofCards"));
    assertTrue(((String) host.call("GetCardById", "0434")).contains(card.getTokenId()));

    // Before any default card is chosen this call answers true, as asserted here.
    assertEquals(true, host.call("CheckDefaultCardisExist"));
    // with no card argument and no default card, nothing starts and the promise says so
    assertEquals(false, host.call("startpayment", (String) null));
    // Marks the buffer's current size, so that only output printed after it is searched for
    // "resolved null".
    int from = output.size();
    assertNull(host.call("GetDefaultCardString"));
    assertTrue(output.toString().substring(from).contains("resolved null"));
    assertEquals(true, host.call("setdefualtCard", PAN));
    assertEquals(false, host.call("CheckDefaultCardisExist"));
    assertEquals("0434", host.call("GetDefaultCardString"));
    assertEquals(PAN, host.call("GetDefaultCard", PAN));

    host.call("startpayment", (String) null);
    assertTrue(terminal.tap(1500, 368));
    // The promise resolves after the tap has finished, so the test polls instead of checking once.
    await(() -> output.toString().contains("resolved true"));
    host.call("CancelPayment");

    assertEquals(true, host.call("DeleteCard", "0434"));
    // Deletion completes asynchronously; the count is polled until it reaches 0, and the back end
    // must then hold the token as DEACTIVATED.
    await(() -> Integer.valueOf(0).equals(host.call("getCountofCards")));
    assertEquals("DEACTIVATED", backend.area(MdesRoutes.class).tokens.get(card.getTokenId()).status);
  }

  @Test
  public void tapIsRefusedWhileThePaymentPageIsClosedAndNoRecentAuthentication() {
    enrollAndAddCard();
    host.call("IsActivityOpen");
    assertFalse(terminal.tap(1500, 368));
    // Activities started earlier (MainActivity among them) are skipped until the intent for
    // HceAuthenticationActivity is found.
    Intent next = shadowOf(app).getNextStartedActivity();
    while (next != null && !HceAuthenticationActivity.class.getName().equals(next.getComponent().getClassName())) {
      next = shadowOf(app).getNextStartedActivity();
    }
    assertNotNull(next);

    // An authentication time of now lets the next tap through even with the payment page closed.
    HceValues.setLastAuthenticationTime(app, System.currentTimeMillis());
    assertTrue(terminal.tap(1500, 368));
  }

  @Test
  public void statusPushUpdatesTheCard() {
    HceCard card = enrollAndAddCard();
    // The status change reaches the app through the back end's push, so the card's status is
    // polled.
    backend.area(MdesRoutes.class).issuerSetsStatus(card.getTokenId(), "SUSPENDED");
    await(() -> FooHceWrapper.getInstance().getCards(app).get(0).getStatus() == CardStatus.SUSPENDED);
  }

  @Test
  public void cardAddedAgainOverItsInactiveTokenIsReplaced() {
    HceCard old = enrollAndAddCard();
    MdesRoutes routes = backend.area(MdesRoutes.class);
    routes.issuerSetsStatus(old.getTokenId(), "SUSPENDED");
    await(() -> FooHceWrapper.getInstance().getCards(app).get(0).getStatus() == CardStatus.SUSPENDED);
    // Measured before the second AddToCard call, so exactly one new token must appear.
    int tokens = routes.tokens.size();
    host.call("AddToCard", "HOLDER", PAN, "12/29");
    // the old token is deleted and the card digitized anew
    await(() -> "DEACTIVATED".equals(routes.tokens.get(old.getTokenId()).status) && routes.tokens.size() == tokens + 1);
  }

  private HceCard enrollAndAddCard() {
    host.call("EnrollDevice");
    await(() -> FooHceWrapper.getInstance().isMcEnrolled(app));
    host.call("AddToCard", "HOLDER", PAN, "12/29");
    // Both the wrapper's list and the Mcbp card manager must hold one card, and that card must be
    // ACTIVE; an exception while either is still being built counts as not done, and polling goes
    // on.
    await(() -> {
      List<HceCard> cards = FooHceWrapper.getInstance().getCards(app);
      try {
        return cards.size() == 1 && cards.get(0).getStatus() == CardStatus.ACTIVE
            && DataManager.get().getMcbp().getCardManager().getAllCards().size() == 1;
      } catch (Exception e) {
        return false;
      }
    });
    return FooHceWrapper.getInstance().getCards(app).get(0);
  }

  /**
   * Polls for up to 30 s; each round runs the main looper's pending tasks, then sleeps 20 ms to
   * give background threads time to work.
   */
  private void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 30000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out; app output:\n" + output, System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // An interrupt fails the test instead of being swallowed.
        throw new AssertionError(e);
      }
    }
  }
}
