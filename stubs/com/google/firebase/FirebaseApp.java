// Stand-in for com.google.firebase.FirebaseApp (Firebase Android SDK, not to be had here): named apps made
// by initializeApp (a second app with the same name throws, as the real one does) and get(Class) for the
// components the callers use (FirebaseMessaging). Add a component by adding a branch in get().
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseApp {

    private static final Map<String, FirebaseApp> APPS = new HashMap<>();

    private final Context context;
    private final FirebaseOptions options;
    private final String name;
    private final Map<Class<?>, Object> components = new HashMap<>();

    private FirebaseApp(Context context, FirebaseOptions options, String name) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
        this.name = name;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (APPS) {
            if (APPS.containsKey(name))
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            FirebaseApp app = new FirebaseApp(context, options, name);
            APPS.put(name, app);
            return app;
        }
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(name);
            if (app == null)
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            return app;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Class<T> type) {
        Object component = components.get(type);
        if (component == null && type == FirebaseMessaging.class)
            components.put(type, component = FirebaseMessaging.create(this));
        return (T) component;
    }

    public Context getApplicationContext() {
        return context;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public String getName() {
        return name;
    }
}
