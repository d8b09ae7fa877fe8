package com.calvofen.sdk.push.center.management;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A preference order of notification modes: an invitation goes to the first mode of the list
 * that the device does not filter out.
 */
public enum EnforcedNotificationMode {
    FULLSCREEN_INCOMING_CALL(NotificationMode.FULLSCREEN_INCOMING_CALL, NotificationMode.NONE);

    @NonNull
    private final List<NotificationMode> modes;

    EnforcedNotificationMode(@NonNull NotificationMode... modes) {
        this.modes = Collections.unmodifiableList(Arrays.asList(modes));
    }

    @NonNull
    public List<NotificationMode> getModes() {
        return modes;
    }
}
