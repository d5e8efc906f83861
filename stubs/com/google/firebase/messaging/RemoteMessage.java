package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's push message (not available here): a bundle whose "from" and
 * "message_id" entries are the sender and the id, and whose other text entries are the data.
 */
public class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = new Bundle(bundle);
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public String getMessageId() {
        return mBundle.getString("message_id");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            // Unlike Firebase, google.-prefixed keys stay in this stub's data.
            if (value instanceof String && !"from".equals(key) && !"message_id".equals(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
