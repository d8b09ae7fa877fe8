package com.calvofen.sdk.push.center;

import android.content.Context;
import androidx.annotation.NonNull;

import java.util.Map;

public class RemoteMessageFactory {
    private RemoteMessageFactory() {

    }

    /**
     * Hands the remote push over to the NotificationCenter.
     *
     * @param context       the application context
     * @param remoteMessage the remote push associated.
     * @return true if the message carried a notification type
     */
    public static boolean manageRemoteMessage(@NonNull Context context, @NonNull Map<String, String> remoteMessage) {
        // Static entry point to the singleton's package-private handler. It returns true whenever
        // the message has a NotifType key.
        return NotificationCenter.instance.manageRemoteMessage(context, remoteMessage);
    }
}
