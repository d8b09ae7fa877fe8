package com.calvofen.sdk.events.error;

import androidx.annotation.Nullable;

import com.calvofen.sdk.events.ErrorEvent;

/**
 * The conference status could not be read. The message says why.
 */
public class GetConferenceStatusErrorEvent extends ErrorEvent {
    public GetConferenceStatusErrorEvent(@Nullable String message) {
        super(message);
    }
}
