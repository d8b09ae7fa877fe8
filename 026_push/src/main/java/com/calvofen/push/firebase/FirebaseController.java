/*
 * Singleton acting as the SDK's notification token provider for Firebase. enable stores the push
 * flag and registers this instance with the token holder factory. From then on,
 * isTokenUploadAllowed reports that flag and getToken supplies the current Firebase instance
 * token. log(boolean) switches debug logging on or off, and the static methods only forward
 * notification channel creation to NotificationHelper.
 */
package com.calvofen.push.firebase;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.push.utils.NotificationHelper;
import com.calvofen.sdk.services.notification.INotificationTokenProvider;
import com.calvofen.sdk.services.notification.NotificationTokenHolderFactory;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The Firebase push settings of the application. Enabling (or disabling) push registers this
 * controller as the SDK's token provider: when a session opens, the SDK uploads the device's
 * Firebase token only while push is enabled.
 */
public class FirebaseController implements INotificationTokenProvider {

    private static final String TAG = FirebaseController.class.getSimpleName();

    private static final FirebaseController INSTANCE = new FirebaseController();

    /**
     * Both flags start false, so uploads are refused and messages are dropped until they are set.
     */
    private boolean enabled;
    private boolean canLog;

    private FirebaseController() {
    }

    @NonNull
    public static FirebaseController getInstance() {
        return INSTANCE;
    }

    @NonNull
    public FirebaseController enable(boolean enable) {
        enabled = enable;
        // Registration happens for false as well, which installs a provider that refuses uploads.
        NotificationTokenHolderFactory.provider = this;
        return this;
    }

    @NonNull
    public FirebaseController log(boolean canLog) {
        this.canLog = canLog;
        return this;
    }

    @Override
    public void log(@NonNull String message) {
        if (canLog) Log.d(TAG, message);
    }

    @Override
    public boolean isTokenUploadAllowed() {
        return enabled;
    }

    @NonNull
    @Override
    public Promise<String> getToken() {
        // Resolved at once with whatever token the instance id holds, which can be null before
        // Firebase has issued one.
        return Promise.resolve(FirebaseInstanceId.getInstance().getToken());
    }

    public static boolean createNotificationChannel(@NonNull Context context) {
        return NotificationHelper.createNotificationChannel(context);
    }

    public static boolean createNotificationChannel(@NonNull Context context, @NonNull String id,
                                                    @NonNull CharSequence name, @NonNull String description,
                                                    int argb) {
        return NotificationHelper.createNotificationChannel(context, id, name, description, argb);
    }
}
