/*
 * Stand-in for Firebase's push message (com.google.firebase.messaging): the data of one message.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    /** Takes the string extras of the bundle as the message's data. */
    public RemoteMessage(@NonNull Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }
}
