package com.brararen.zaincash;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: Robolectric is the app's host here. It creates MainApplication from the
 * manifest, as a device would, and this class reports that the app started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof MainApplication);
    System.out.println("started " + app.getPackageName() + " (" + app.getClass().getName() + ")");
  }

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(StartApp.class);
    result.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
