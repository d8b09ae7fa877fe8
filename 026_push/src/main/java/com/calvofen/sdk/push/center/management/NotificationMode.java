package com.calvofen.sdk.push.center.management;

/**
 * The ways an invitation can be shown, each with its own registered listener. NONE shows nothing.
 */
public enum NotificationMode {
    NONE,
    FULLSCREEN_INCOMING_CALL
}
