package com.calvofen.sdk.events.error;

import androidx.annotation.Nullable;

import com.calvofen.sdk.events.ErrorEvent;

/**
 * The session could not be closed on the backend. The message says why.
 */
public class SdkLogoutErrorEvent extends ErrorEvent {
    public SdkLogoutErrorEvent(@Nullable String message) {
        super(message);
    }
}
