/*
 * Stand-in for Firebase's instance id (com.google.firebase.iid): hands out one push token per
 * process, made here since there is no push server.
 */
package com.google.firebase.iid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    @NonNull
    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    @Nullable
    public String getToken() {
        return token;
    }
}
