package com.calvofen.sdk.events.sdk;

import androidx.annotation.NonNull;

import com.calvofen.sdk.models.Participant;

import java.util.List;

/**
 * The participants of a conference that were invited and are still connecting.
 */
public class ConferenceParticipantsInvitedResult {
    @NonNull
    public final List<Participant> participants;

    public ConferenceParticipantsInvitedResult(@NonNull List<Participant> participants) {
        this.participants = participants;
    }
}
