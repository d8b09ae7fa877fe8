/*
 * Groups a conference's active speakers: the constructor takes the resolved participants and the
 * ids that matched none, and derives activeSpeakers as one flat id list from both.
 */
package com.calvofen.sdk.events.v3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * The active speakers of a conference: the known participants, the ids that match none of them,
 * and activeSpeakers, all the ids (known ones first).
 */
public class ActiveSpeakerChangeEvent {
    @Nullable
    public final Conference conference;

    @Nullable
    public final String conferenceId;

    @NonNull
    public final List<Participant> participants;

    @NonNull
    public final List<String> unknownActiveSpeakers;

    @NonNull
    public final List<String> activeSpeakers;

    public ActiveSpeakerChangeEvent(@Nullable Conference conference,
                                    @NonNull List<Participant> participants,
                                    @NonNull List<String> unknownActiveSpeakers) {
        this.conference = conference;
        // Null when no conference is given, otherwise read from it once at construction.
        this.conferenceId = null != conference ? conference.getId() : null;
        this.participants = participants;
        this.unknownActiveSpeakers = unknownActiveSpeakers;
        // Built anew: known participants' ids first in their given order, then the unknown ids.
        // For example, participants A and B with unknown x give the ids of A and B, then x.
        // Duplicates are kept.
        this.activeSpeakers = new ArrayList<>();
        for (Participant participant : participants) activeSpeakers.add(participant.getId());
        activeSpeakers.addAll(unknownActiveSpeakers);
    }
}
