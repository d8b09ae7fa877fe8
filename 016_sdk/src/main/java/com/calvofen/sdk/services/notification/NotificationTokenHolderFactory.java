/*
 * Holds one static, nullable INotificationTokenProvider slot that callers assign and read; the
 * class cannot be instantiated.
 */
package com.calvofen.sdk.services.notification;

import android.support.annotation.Nullable;

import com.calvofen.sdk.utils.Annotate;

@Annotate
public class NotificationTokenHolderFactory
{
    @Nullable
    public static INotificationTokenProvider provider = null;

    private NotificationTokenHolderFactory()
    {
    }
}
