package com.calvofen.sdk.events.sdk;

/**
 * Result of a video stop: true when it stopped.
 */
public class StopVideoAnswerEvent {
    public final boolean isSuccess;

    public StopVideoAnswerEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
