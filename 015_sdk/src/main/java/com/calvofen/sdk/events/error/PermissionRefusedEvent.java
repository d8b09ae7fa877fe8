package com.calvofen.sdk.events.error;

import androidx.annotation.NonNull;

import com.calvofen.sdk.events.ErrorEvent;

/**
 * Posted when an operation needs an Android permission that the application does not hold.
 */
public class PermissionRefusedEvent extends ErrorEvent {

    public enum Permission {
        CAMERA,
        MICROPHONE
    }

    @NonNull
    public final Permission permission;

    public PermissionRefusedEvent(@NonNull Permission permission) {
        super(permission.name() + " permission refused");
        this.permission = permission;
    }
}
