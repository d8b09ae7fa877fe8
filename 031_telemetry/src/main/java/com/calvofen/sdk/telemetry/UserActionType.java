package com.calvofen.sdk.telemetry;

/**
 * The user actions reported to telemetry; the name is sent as the action.
 */
public enum UserActionType {
    AudioCaptureModeChanged,
    ComfortNoiseLevelChanged,
    DnrStatusChanged
}
