package com.calvofen.sdk.events.sdk;

import androidx.annotation.NonNull;

import com.calvofen.sdk.json.ConferencePermission;

import java.util.Set;

/**
 * The conference permissions of the local participant changed with a new conference token.
 */
public class PermissionsUpdatedEvent {
    @NonNull
    public final Set<ConferencePermission> permissions;

    public PermissionsUpdatedEvent(@NonNull Set<ConferencePermission> permissions) {
        this.permissions = permissions;
    }
}
