/*
 * Carries a GetConferenceStatusErrorEvent with the throwable that came with it, both read back
 * through getters. The throwable is not passed to super, so getCause() returns null and the
 * throwable is reachable only through getException().
 */
package com.calvofen.sdk.events.promises;

import androidx.annotation.NonNull;

import com.calvofen.sdk.events.error.GetConferenceStatusErrorEvent;

public class PromiseGetConferenceStatusErrorEventException extends Exception {
    @NonNull
    private GetConferenceStatusErrorEvent mEvent;

    @NonNull
    private Throwable mException;

    public PromiseGetConferenceStatusErrorEventException(@NonNull GetConferenceStatusErrorEvent event, @NonNull Throwable flowable) {
        mEvent = event;
        mException = flowable;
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
