/*
 * Pairs a participant with the set of conference permissions it should get.
 */
package com.calvofen.sdk.models;

import androidx.annotation.NonNull;

import com.calvofen.sdk.json.ConferencePermission;

import java.util.Set;

/**
 * The conference permissions to give to a participant.
 */
public class ParticipantPermissions {
    @NonNull
    public final Participant participant;

    @NonNull
    public final Set<ConferencePermission> permissions;

    public ParticipantPermissions(@NonNull Participant participant, @NonNull Set<ConferencePermission> permissions) {
        this.participant = participant;
        // The set is stored as given, not copied, so later changes by the caller show here.
        this.permissions = permissions;
    }
}
