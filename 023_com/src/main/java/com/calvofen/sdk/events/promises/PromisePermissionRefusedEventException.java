/*
 * Wraps a PermissionRefusedEvent in a Throwable so it can be passed wherever an exception is
 * expected. getEvent then returns the wrapped event.
 */
package com.calvofen.sdk.events.promises;

import android.support.annotation.NonNull;

import com.calvofen.sdk.events.error.PermissionRefusedEvent;

public class PromisePermissionRefusedEventException extends Throwable{

    @NonNull
    private PermissionRefusedEvent mEvent;

    public PromisePermissionRefusedEventException(){
        super();
    }

    public PromisePermissionRefusedEventException(@NonNull PermissionRefusedEvent event) {
        // Chaining to the no-argument constructor leaves message and cause null. Built without an
        // event, getEvent returns null.
        this();
        this.mEvent = event;
    }

    @NonNull
    public PermissionRefusedEvent getEvent() {
        return mEvent;
    }
}
