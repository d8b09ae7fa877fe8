package com.calvofen.sdk.events.sdk;

/**
 * Result of a screen share stop: true when it stopped.
 */
public class StopScreenShareAnswerEvent {
    public final boolean isSuccess;

    public StopScreenShareAnswerEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
