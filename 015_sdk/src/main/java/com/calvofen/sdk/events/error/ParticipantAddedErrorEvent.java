package com.calvofen.sdk.events.error;

import androidx.annotation.Nullable;

import com.calvofen.sdk.events.ErrorEvent;

/**
 * The answer to an offer of the backend could not be sent. The message says why.
 */
public class ParticipantAddedErrorEvent extends ErrorEvent {
    public ParticipantAddedErrorEvent(@Nullable String message) {
        super(message);
    }
}
