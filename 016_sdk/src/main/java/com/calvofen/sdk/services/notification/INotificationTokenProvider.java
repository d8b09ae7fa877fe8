package com.calvofen.sdk.services.notification;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.utils.Annotate;

/**
 * Supplies the push notification token and receives log messages.
 */
@Annotate
public interface INotificationTokenProvider
{
    boolean isTokenUploadAllowed();

    /**
     * Returns the notification token, or null when none is available
     */
    @Nullable
    String getToken();

    void log(@NonNull String log);
}
