// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, not to be had here):
// a push as delivered by the FirebaseMessaging stand-in. Data messages only, so getNotification() is null
// unless one is given.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data) {
        this(from, data, null);
    }

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<>(data != null ? data : Collections.emptyMap()));
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    /** For pushes from a sender project, the sender id is the "from" value. */
    public String getSenderId() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + from + ", data=" + data + "}";
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
