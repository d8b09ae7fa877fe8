package com.calvofen.sdk.events;

import androidx.annotation.Nullable;

/**
 * Posted when the camera could not be switched, with the reason the capturer gave.
 */
public class CameraSwitchErrorEvent extends ErrorEvent {
    public CameraSwitchErrorEvent(@Nullable String errorDescription) {
        super(errorDescription);
    }
}
