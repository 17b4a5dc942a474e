/*
 * Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection of Firebase Performance
 * Monitoring (com.google.firebase:firebase-perf), which cannot be had here. The real one wraps a
 * URLConnection so that its network timings are reported to Firebase; with no Firebase project
 * there is nothing to report to, so the connection is handed back as it is.
 */
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /**
     * The connection to use in place of the given one.
     */
    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
