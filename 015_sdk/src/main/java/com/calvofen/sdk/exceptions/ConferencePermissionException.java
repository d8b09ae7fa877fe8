package com.calvofen.sdk.exceptions;

import androidx.annotation.NonNull;

import com.calvofen.sdk.json.ConferencePermission;

/**
 * The conference access token lacks the permission the operation needs.
 */
public class ConferencePermissionException extends Exception {
    @NonNull
    public final ConferencePermission permission;

    public ConferencePermissionException(@NonNull ConferencePermission permission) {
        super("Missing conference permission " + permission.name());
        this.permission = permission;
    }
}
