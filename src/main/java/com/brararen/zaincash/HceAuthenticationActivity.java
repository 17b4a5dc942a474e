package com.brararen.zaincash;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;

import mobi.ixtevan.hcedemo.HceValues;

/**
 * Started by ServiceNfc when a tap is not allowed yet: asks the user to confirm the device
 * credential and, once confirmed, records the authentication time that ServiceNfc.isAllowedToPay reads.
 */
public class HceAuthenticationActivity extends Activity {
  private static final int CONFIRM_CREDENTIAL = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    Intent confirm = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.app_name), null);
    if (confirm == null) {
      finish();
      return;
    }
    startActivityForResult(confirm, CONFIRM_CREDENTIAL);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == CONFIRM_CREDENTIAL && resultCode == RESULT_OK) {
      HceValues.setLastAuthenticationTime(this, System.currentTimeMillis());
    }
    finish();
  }
}
