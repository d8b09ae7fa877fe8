/*
 * Wraps a ParticipantAddedErrorEvent in a checked exception so the event can travel a failure
 * path; the private no-argument constructor leaves callers only the event-taking one.
 */
package com.calvofen.sdk.events.promises;

import androidx.annotation.NonNull;

import com.calvofen.sdk.events.error.ParticipantAddedErrorEvent;

public class ParticipantAddedErrorEventException extends Exception {

    @NonNull
    public ParticipantAddedErrorEvent event;

    @SuppressWarnings("unused")
    private ParticipantAddedErrorEventException() {
        //should never be called
    }

    public ParticipantAddedErrorEventException(@NonNull ParticipantAddedErrorEvent event) {
        this.event = event;
    }
}
