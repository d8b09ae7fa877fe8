/*
 * Stand-in for Firebase's instance-id service (com.google.firebase.iid, removed from every served
 * firebase-iid): a plain service that reports a token refresh each time it is started.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class FirebaseInstanceIdService extends Service {
    /** Called when FirebaseInstanceId.getInstance().getToken() has a new token. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        onTokenRefresh();
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(@Nullable Intent intent) {
        return null;
    }
}
