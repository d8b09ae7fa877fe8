/*
 * Stand-in for Firebase's messaging service (com.google.firebase.messaging): a plain service that
 * hands the process's push token to onNewToken when created, and each intent it is started with
 * to onMessageReceived, its extras as the message data.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    public void onNewToken(@NonNull String token) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        onNewToken(FirebaseInstanceId.getInstance().getToken());
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Bundle extras = null != intent ? intent.getExtras() : null;
        onMessageReceived(new RemoteMessage(null != extras ? extras : new Bundle()));
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(@Nullable Intent intent) {
        return null;
    }
}
