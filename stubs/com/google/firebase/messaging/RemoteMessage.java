/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage of the Firebase Cloud Messaging SDK:
 * a push message read from a Bundle, "from" being the sender and every other string entry its data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.equals("from")) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }
}
