// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, not to be
// had here). The app declares its subclass in the manifest with the intent filter
// "com.google.firebase.MESSAGING_EVENT", as with the real library; the FirebaseMessaging stand-in finds it
// through the PackageManager and hands it each push on its messaging thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called by the FirebaseMessaging stand-in on a fresh instance, as the system would start it. */
    final void deliver(Context context, RemoteMessage message) {
        attachBaseContext(context);
        onCreate();
        try {
            onMessageReceived(message);
        } finally {
            onDestroy();
        }
    }
}
