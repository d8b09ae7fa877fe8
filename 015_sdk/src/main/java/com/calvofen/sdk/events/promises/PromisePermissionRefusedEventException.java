/*
 * Wraps a PermissionRefusedEvent in a checked exception; the event-taking constructor first runs
 * the no-argument one, then stores the event in the public field.
 */
package com.calvofen.sdk.events.promises;

import androidx.annotation.NonNull;

import com.calvofen.sdk.events.error.PermissionRefusedEvent;

public class PromisePermissionRefusedEventException extends Exception {
    @NonNull
    public PermissionRefusedEvent event;

    public PromisePermissionRefusedEventException() {
    }

    public PromisePermissionRefusedEventException(@NonNull PermissionRefusedEvent event) {
        this();
        this.event = event;
    }
}
