package com.calvofen.sdk.events.sdk;

import androidx.annotation.NonNull;

import com.calvofen.sdk.models.Participant;

/**
 * The quality of a participant of the current conference changed; read it with getQuality().
 */
public class ConferenceParticipantQualityUpdatedEvent {
    @NonNull
    public final Participant participant;

    public ConferenceParticipantQualityUpdatedEvent(@NonNull Participant participant) {
        this.participant = participant;
    }
}
