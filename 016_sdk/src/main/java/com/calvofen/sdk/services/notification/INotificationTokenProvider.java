package com.calvofen.sdk.services.notification;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.utils.Annotate;

/**
 * Supplies the push notification token and receives log messages.
 */
@Annotate
public interface INotificationTokenProvider
{
    boolean isTokenUploadAllowed();

    /**
     * Resolves with the notification token, or null when none is available
     */
    @NonNull
    Promise<String> getToken();

    void log(@NonNull String log);
}
