package com.calvofen.sdk.events;

/**
 * Posted when the camera switch completed; isFront tells which camera is now used.
 */
public class CameraSwitchSuccessEvent {
    public final boolean isFront;

    public CameraSwitchSuccessEvent(boolean isFront) {
        this.isFront = isFront;
    }
}
