/*
 * Immutable carrier of a subscribed conference's state: the constructor stores its five arguments
 * as given, with no checks or copies, and subscribers read the public fields directly.
 */
package com.calvofen.sdk.events.success;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.models.ParticipantNotification;

import java.util.List;

/**
 * Posted when a conference this session subscribed to changed: whether it is live, since when,
 * and its participants.
 */
public class ConferenceUpdated {
    @Nullable
    public final String conferenceId;

    @Nullable
    public final String conferenceAlias;

    public final boolean isLive;

    public final long startTimestamp;

    /**
     * Kept as the given list, not copied. SubscribedConferenceUpdatedEvent.asParticipants builds
     * such a list and returns an empty one rather than null.
     */
    @NonNull
    public final List<ParticipantNotification> participants;

    public ConferenceUpdated(@Nullable String conferenceId, @Nullable String conferenceAlias, boolean isLive,
                             long startTimestamp, @NonNull List<ParticipantNotification> participants) {
        this.conferenceId = conferenceId;
        this.conferenceAlias = conferenceAlias;
        this.isLive = isLive;
        this.startTimestamp = startTimestamp;
        this.participants = participants;
    }
}
