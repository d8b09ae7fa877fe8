/*
 * Immutable pair of a conference and one of its participants. Both references are stored as given;
 * the shape matches ParticipantAddedEvent, so subscribers tell the two apart only by class.
 */
package com.calvofen.sdk.events.v2;

import androidx.annotation.NonNull;

import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;

/**
 * A participant of the conference changed (status, info or type).
 */
public class ParticipantUpdatedEvent {
    @NonNull
    public final Conference conference;

    @NonNull
    public final Participant participant;

    public ParticipantUpdatedEvent(@NonNull Conference conference, @NonNull Participant participant) {
        this.conference = conference;
        this.participant = participant;
    }
}
