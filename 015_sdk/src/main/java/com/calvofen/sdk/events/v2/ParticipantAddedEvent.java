/*
 * Immutable pair of a conference and the participant added to it. The constructor stores both
 * references as given, with no copy and no null check despite the annotations.
 */
package com.calvofen.sdk.events.v2;

import androidx.annotation.NonNull;

import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;

/**
 * A participant was added to the conference.
 */
public class ParticipantAddedEvent {
    @NonNull
    public final Conference conference;

    @NonNull
    public final Participant participant;

    public ParticipantAddedEvent(@NonNull Conference conference, @NonNull Participant participant) {
        this.conference = conference;
        this.participant = participant;
    }
}
