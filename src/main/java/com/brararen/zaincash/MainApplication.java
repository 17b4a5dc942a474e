package com.brararen.zaincash;

import android.app.Application;
import android.util.Log;

import mobi.ixtevan.crypto.FOOWBC;

public class MainApplication extends Application {
  private static final String TAG = "MainApplication";

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      FOOWBC.initialize(this);
    } catch (Exception e) {
      Log.e(TAG, "key store could not start", e);
    }
  }
}
