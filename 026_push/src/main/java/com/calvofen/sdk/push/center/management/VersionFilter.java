package com.calvofen.sdk.push.center.management;

import androidx.annotation.NonNull;

/**
 * Excludes a notification mode on the devices it matches.
 */
public interface VersionFilter {
    /**
     * @param manufacturer     the device maker, as in Build.MANUFACTURER
     * @param systemAPIVersion the Android API level, as in Build.VERSION.SDK_INT
     * @return true when the mode must not be used on this device
     */
    boolean mustFilter(@NonNull String manufacturer, int systemAPIVersion);
}
