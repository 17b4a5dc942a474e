// Stand-in for io.invertase.firebase.app.ReactNativeFirebaseApp (the Android part of the npm package
// @react-native-firebase/app): keeps the application context that the app sets at start.
package io.invertase.firebase.app;

import android.content.Context;

public class ReactNativeFirebaseApp {
  private static Context applicationContext;

  public static void setApplicationContext(Context context) {
    applicationContext = context;
  }

  public static Context getApplicationContext() {
    return applicationContext;
  }
}
