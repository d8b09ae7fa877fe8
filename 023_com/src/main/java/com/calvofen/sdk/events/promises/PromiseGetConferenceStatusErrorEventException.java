/*
 * Carries a GetConferenceStatusErrorEvent and the Throwable that came with it, packaged as a
 * Throwable so both can be passed wherever an exception is expected.
 */
package com.calvofen.sdk.events.promises;

import android.support.annotation.NonNull;

import com.calvofen.sdk.events.error.GetConferenceStatusErrorEvent;

public class PromiseGetConferenceStatusErrorEventException extends Throwable{
    @NonNull
    private GetConferenceStatusErrorEvent mEvent;
    @NonNull
    private Throwable mException;

    public PromiseGetConferenceStatusErrorEventException(@NonNull GetConferenceStatusErrorEvent event,
                                                         @NonNull Throwable exception) {
        super();
        this.mEvent = event;
        // The wrapped exception is kept in its own field rather than passed as the Throwable
        // cause. So getCause returns null, and callers must read it through getException.
        this.mException = exception;
    }

    @NonNull
    public GetConferenceStatusErrorEvent getEvent() {
        return mEvent;
    }

    @NonNull
    public Throwable getException() {
        return mException;
    }
}
