/*
 * Wraps a ParticipantAddedErrorEvent in a Throwable so it can be handed on wherever an exception
 * is needed. getEvent returns the wrapped event.
 */
package com.calvofen.sdk.events.promises;

import android.support.annotation.NonNull;

import com.calvofen.sdk.events.error.ParticipantAddedErrorEvent;

public class PromiseParticipantAddedErrorEventException extends Throwable{

    @NonNull
    private ParticipantAddedErrorEvent mEvent;

    /**
     * Because it is private, code outside this class cannot create an instance without an event.
     */
    private PromiseParticipantAddedErrorEventException() {
        super();
    }

    /**
     * Throwable's no-argument constructor runs implicitly here, so the message and cause stay
     * null.
     */
    public PromiseParticipantAddedErrorEventException(@NonNull ParticipantAddedErrorEvent event) {
        this.mEvent = event;
    }

    @NonNull
    public ParticipantAddedErrorEvent getEvent() {
        return mEvent;
    }

}
