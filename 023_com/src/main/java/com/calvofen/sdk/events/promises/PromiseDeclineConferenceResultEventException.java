/*
 * Wraps a DeclineConferenceResultEvent in a Throwable so it can be passed wherever an exception is
 * expected. getEvent then returns the wrapped event.
 */
package com.calvofen.sdk.events.promises;

import android.support.annotation.NonNull;

import com.calvofen.sdk.events.sdk.DeclineConferenceResultEvent;

public class PromiseDeclineConferenceResultEventException extends Throwable{

    @NonNull
    private DeclineConferenceResultEvent mEvent;

    public PromiseDeclineConferenceResultEventException(){
        super();
    }

    public PromiseDeclineConferenceResultEventException(@NonNull DeclineConferenceResultEvent event) {
        // Chaining to the no-argument constructor leaves Throwable's message and cause null, and
        // the stack trace is captured at this point. Built without an event, getEvent returns
        // null.
        this();
        this.mEvent = event;
    }

    @NonNull
    public DeclineConferenceResultEvent getEvent() {
        return mEvent;
    }
}
