package com.calvofen.sdk.models.v1;

/**
 * State of the real-time streaming of a conference, as the backend reports it.
 */
public enum RtsStatus {
    IN_PROGRESS,
    STOPPED,
    ERROR
}
