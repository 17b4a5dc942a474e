// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, not to be had
// here). Each FirebaseApp gets one instance with a registration token, kept in the app's preferences so it
// survives a restart. The server side of FCM is the static deliver(token, from, data): a server stand-in
// (stubs.backend.WalletBackend.push) calls it to send a data push to the app that holds the token; the push
// is handed, on a messaging thread as with the real library, to the listeners added with
// addMessageListener and to the app's FirebaseMessagingService subclass declared in the manifest with the
// intent filter "com.google.firebase.MESSAGING_EVENT".
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessaging {

    /** Receives the pushes sent to one FirebaseMessaging instance's token. */
    public interface MessageListener {
        void onMessageReceived(RemoteMessage message);
    }

    private static final Map<String, FirebaseMessaging> BY_TOKEN = new ConcurrentHashMap<>();
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Firebase-Messaging");
        t.setDaemon(true);
        return t;
    });

    private final FirebaseApp app;
    private final String token;
    private final List<MessageListener> listeners = new ArrayList<>();

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String stored = prefs.getString("token|" + app.getName(), null);
        if (stored == null) {
            stored = UUID.randomUUID().toString().replace("-", "") + ":" + app.getName();
            prefs.edit().putString("token|" + app.getName(), stored).apply();
        }
        token = stored;
        BY_TOKEN.put(token, this);
    }

    /** Used by FirebaseApp.get(FirebaseMessaging.class). */
    public static FirebaseMessaging create(FirebaseApp app) {
        return new FirebaseMessaging(app);
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(token);
        return source.getTask();
    }

    public synchronized void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * The FCM server's side: sends a data push to the holder of token. Returns false when no app holds the
     * token or nothing in it takes pushes; the push itself is handed over on the messaging thread.
     */
    public static boolean deliver(String token, String from, Map<String, String> data) {
        final FirebaseMessaging target = token == null ? null : BY_TOKEN.get(token);
        if (target == null)
            return false;
        final Context context = target.app.getApplicationContext();
        final List<MessageListener> listeners;
        synchronized (target) {
            listeners = new ArrayList<>(target.listeners);
        }
        final Class<?> service = serviceClass(context);
        if (listeners.isEmpty() && service == null)
            return false;
        final RemoteMessage message = new RemoteMessage(from, data);
        THREAD.execute(() -> {
            for (MessageListener l : listeners)
                l.onMessageReceived(message);
            if (service != null) {
                try {
                    ((FirebaseMessagingService) service.getDeclaredConstructor().newInstance()).deliver(context, message);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return true;
    }

    private static Class<?> serviceClass(Context context) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found == null || found.isEmpty() || found.get(0).serviceInfo == null)
            return null;
        try {
            return Class.forName(found.get(0).serviceInfo.name, true, context.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
