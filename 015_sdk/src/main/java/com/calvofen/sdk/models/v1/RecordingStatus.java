package com.calvofen.sdk.models.v1;

/**
 * Recording state of a conference; the backend sends the constant names.
 */
public enum RecordingStatus {
    RECORDING,
    NOT_RECORDING
}
