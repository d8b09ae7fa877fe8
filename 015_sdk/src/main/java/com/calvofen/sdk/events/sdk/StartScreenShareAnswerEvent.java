package com.calvofen.sdk.events.sdk;

/**
 * Result of a screen share start: true when it started.
 */
public class StartScreenShareAnswerEvent {
    public final boolean isSuccess;

    public StartScreenShareAnswerEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
