/*
 * Reads notification channel settings from the application meta-data in the app manifest, falling
 * back to fixed defaults, and registers a high-importance notification channel with them.
 * getChannelId and the one-argument createNotificationChannel read the same id key, so
 * notifications posted with getChannelId use the channel created here. Each read queries the
 * package manager afresh, and nothing is cached.
 */
package com.calvofen.sdk.push.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class NotificationHelper {

    /**
     * These are the meta-data names looked up on the application's ApplicationInfo.
     */
    public static final String SDK_CHANNEL_ID = "calvofen_sdk_channel_id";
    public static final String SDK_CHANNEL_NAME = "calvofen_sdk_channel_name";
    public static final String SDK_CHANNEL_DESCRIPTION = "calvofen_sdk_channel_description";
    public static final String SDK_CHANNEL_COLOR = "calvofen_sdk_channel_color";

    // defaults used when the metadata is not found
    public static final String DEFAULT_ID = "VideoConference";
    public static final String DEFAULT_NAME = "Video Conference";
    public static final String DEFAULT_DESCRIPTION = "Incoming calls are managed here";

    public static final int DEFAULT_COLOR = Color.WHITE;

    private NotificationHelper() {
    }

    public static String getChannelId(@NonNull Context context) {
        return readMetadata(context, SDK_CHANNEL_ID, DEFAULT_ID);
    }

    /**
     * Each of the four settings falls back to its default on its own, so an app can override only
     * the name, for example, and keep the other defaults.
     */
    public static boolean createNotificationChannel(@NonNull Context activity) {
        return createNotificationChannel(
                activity,
                readMetadata(activity, SDK_CHANNEL_ID, DEFAULT_ID),
                readMetadata(activity, SDK_CHANNEL_NAME, DEFAULT_NAME),
                readMetadata(activity, SDK_CHANNEL_DESCRIPTION, DEFAULT_DESCRIPTION),
                readMetadataInt(activity, SDK_CHANNEL_COLOR, DEFAULT_COLOR)
        );
    }

    public static boolean createNotificationChannel(@NonNull Context activity,
                                                    @NonNull String channelId,
                                                    @NonNull CharSequence channelName,
                                                    @NonNull String channelDescription,
                                                    int color) {
        // Notification channels only exist from API 26, so below that there is nothing to register
        // and true is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return true;

        NotificationManager mNotificationManager = null;

        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        // Configure the notification channel.
        mChannel.setDescription(channelDescription);
        mChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this channel
        mChannel.setLightColor(color);
        mChannel.enableVibration(true);
        // The first entry is the delay before vibrating and the second is the vibration length,
        // both in milliseconds: wait 100 ms, then vibrate for 200 ms.
        mChannel.setVibrationPattern(new long[]{100, 200});
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null != mNotificationManager) {
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // True is returned even when no NotificationManager was obtained and nothing was
        // registered.
        return true;
    }

    private static int readMetadataInt(@NonNull Context activity, @NonNull String elementName, int defaultValue) {
        try {
            // With a null default, a missing or empty entry comes back null or empty, and the
            // check below turns that into defaultValue. Example: "16711680" parses to 16711680,
            // while "red" throws NumberFormatException, which is caught and yields Color.WHITE
            // from the one-argument caller.
            String usedId = readMetadata(activity, elementName, null);

            if (TextUtils.isEmpty(usedId))
                return defaultValue;

            return Integer.parseInt(usedId);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static String readMetadata(@NonNull Context activity,
                                       @NonNull String tag,
                                       @NonNull String default_value) {
        try {
            ApplicationInfo ai = null;

            // From API 33 the ApplicationInfoFlags overload is used instead of the int-flag one.
            // Both request the meta-data bundle.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                ai = activity.getPackageManager().
                        getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            else
                ai = activity.getPackageManager().
                        getApplicationInfo(activity.getPackageName(),
                                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));

            Bundle bundle = ai.metaData;
            if (null == bundle) return default_value;
            String usedId = bundle.getString(tag);
            // An empty value counts as unset, so the default is returned.
            if (TextUtils.isEmpty(usedId)) return default_value;
            return usedId;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            return default_value;
        }
    }
}
