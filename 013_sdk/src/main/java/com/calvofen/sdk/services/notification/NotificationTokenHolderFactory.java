/*
 * Holds a single static notification token provider, which stays null until some code assigns one.
 */
package com.calvofen.sdk.services.notification;

import androidx.annotation.Nullable;

public class NotificationTokenHolderFactory {

    private NotificationTokenHolderFactory() {
        // prevent initialiser
    }

    @Nullable
    public static INotificationTokenProvider provider;

}
