package com.brararen.zaincash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;

import java.security.SecureRandom;

import mobi.ixtevan.hcedemo.service.ServiceNfc;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.WalletBackend;
import stubs.host.ReactHost;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.terminal.PaymentTerminal;

/**
 * The start command: Robolectric is the app's host here. The back-end stand-ins start on 127.0.0.1 and
 * the setting zaincash.backend.url points the app at them; Robolectric creates MainApplication from the
 * manifest, as a device would, and MainActivity is launched. Then the React Native host stand-in reads
 * one bridge call a line from standard input (see stubs/stubs/host/ReactHost.java).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StartApp {
  private static WalletBackend backend;

  @BeforeClass
  public static void startStandIns() {
    AndroidKeyStoreProvider.install();
    backend = WalletBackend.start();
    System.setProperty("zaincash.backend.url", backend.url());
    System.setProperty("zaincash.push.sender", WalletBackend.SENDER_ID);
  }

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof MainApplication);
    // A device's Android id: 16 hex digits made at random.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new SecureRandom().nextLong()));
    Robolectric.buildActivity(MainActivity.class).setup();
    System.out.println("started " + app.getPackageName() + " (" + app.getClass().getName() + "), back end at " + backend.url());

    ServiceNfc nfc = Robolectric.setupService(ServiceNfc.class);
    PaymentTerminal terminal = new PaymentTerminal(nfc, System.out);
    ReactHost host = new ReactHost(((MainApplication) app).getPackages(), new ReactApplicationContext(app), System.out,
        () -> shadowOf(Looper.getMainLooper()).idle(),
        args -> terminal.tap(Long.parseLong(args[0]), Integer.parseInt(args[1])));
    host.run(System.in);
  }

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(StartApp.class);
    result.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
