package com.calvofen.sdk.events.success;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.EventNames;
import com.calvofen.sdk.models.ParticipantNotification;
import com.calvofen.sdk.models.v1.ConferenceUser;

import java.util.ArrayList;
import java.util.List;

/**
 * State of a conference this session subscribed to, as the socket carries it; ConferenceService
 * posts it again as ConferenceUpdated.
 */
@JsonTypeName(EventNames.CONFERENCE_UPDATED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscribedConferenceUpdatedEvent extends Event {
    public String conferenceId;
    public String conferenceAlias;
    public boolean isLive;
    public long startTimestamp;
    public List<ConferenceUser> participants;

    /**
     * The listed participants as notification participants (id, info, status); never null.
     */
    @NonNull
    public List<ParticipantNotification> asParticipants() {
        List<ParticipantNotification> result = new ArrayList<>();
        if (null == participants) return result;
        for (ConferenceUser user : participants) {
            result.add(new ParticipantNotification(user.getUserId(), user.getParticipantInfo(), user.getConferenceStatus()));
        }
        return result;
    }

    @Override
    public String getType() {
        return EventNames.CONFERENCE_UPDATED;
    }
}
