// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: a push message read
// from a Bundle: "from" is the sender, "notification.title" and "notification.body" the
// notification (there is one when either is present), every other string the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        String title = bundle.getString("notification.title");
        String body = bundle.getString("notification.body");
        notification = title != null || body != null ? new Notification(title, body) : null;
        for (String key : bundle.keySet())
            if (!key.equals("from") && !key.startsWith("notification.") && bundle.get(key) instanceof String)
                data.put(key, bundle.getString(key));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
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
