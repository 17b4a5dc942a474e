/*
 * Runs once when the process starts: creates a notification channel where the platform has
 * channels, gives Firebase the app context, adds BirdgePackage to the package list and starts HCE
 * through BirdgeModule.initializeHce. getPackages hands that list to the React Native host.
 */
package com.brararen.zaincash;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.facebook.react.ReactPackage;

import io.invertase.firebase.app.ReactNativeFirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application {
  /**
   * Filled only in onCreate; getPackages returns this same list, not a copy.
   */
  private final List<ReactPackage> packages = new ArrayList<>();

  @Override
  public void onCreate() {
    super.onCreate();
    // The channel the HCE SDK posts its card notifications on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
          "mobi.ixtevan.framework.notification", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
    }
    ReactNativeFirebaseApp.setApplicationContext(this);
    packages.add(new BirdgePackage());
    BirdgeModule.initializeHce(this);
  }

  /** The app's React packages, for the React Native host. */
  public List<ReactPackage> getPackages() {
    return packages;
  }
}
