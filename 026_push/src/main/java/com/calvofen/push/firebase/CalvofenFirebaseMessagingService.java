package com.calvofen.push.firebase;

import androidx.annotation.NonNull;

import com.calvofen.sdk.push.center.RemoteMessageFactory;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The Firebase messaging service that the library's manifest declares: each push the device
 * receives is handed to the notification center, which shows the SDK's invitations and their
 * cancellations through the application's listener and ignores the other pushes.
 */
public class CalvofenFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        RemoteMessageFactory.manageRemoteMessage(getApplicationContext(), remoteMessage.getData());
    }
}
