/*
 * Pairs a participant to invite with the permissions to grant. The one-argument constructor passes
 * null permissions, which leaves the backend's default. Both fields are final.
 */
package com.calvofen.sdk.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

/**
 * A participant to invite, with the conference permissions to grant; null permissions leave the
 * backend's default.
 */
public class ParticipantInvited {
    @NonNull
    private final ParticipantInfo participant;

    @Nullable
    private final Set<ConferencePermission> permissions;

    public ParticipantInvited(@NonNull ParticipantInfo participant) {
        // Null here means no explicit permissions, not an empty set.
        this(participant, null);
    }

    public ParticipantInvited(@NonNull ParticipantInfo participant, @Nullable Set<ConferencePermission> permissions) {
        this.participant = participant;
        this.permissions = permissions;
    }

    @NonNull
    public ParticipantInfo getParticipant() {
        return participant;
    }

    @Nullable
    public Set<ConferencePermission> getPermissions() {
        // Returns the set given to the constructor as is, so later changes the caller makes to
        // that set show here.
        return permissions;
    }
}
