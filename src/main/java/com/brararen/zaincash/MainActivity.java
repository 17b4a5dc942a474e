package com.brararen.zaincash;

import android.app.Activity;

import mobi.ixtevan.hcedemo.HceValues;

/**
 * The app's screen. The JS app runs inside it; while it is in the foreground a payment the user
 * opened (startpayment) may go through without a new authentication.
 */
public class MainActivity extends Activity {
  // Set by BirdgeModule.startpayment, cleared by IsActivityOpen; ServiceNfc lets payments through while set.
  public static boolean isAcitivyopen = false;

  @Override
  protected void onResume() {
    super.onResume();
    HceValues.setIsAppInForeground(this, true);
  }

  @Override
  protected void onPause() {
    HceValues.setIsAppInForeground(this, false);
    super.onPause();
  }
}
