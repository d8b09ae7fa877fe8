package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A participant of a conference changed; status is a ConferenceParticipantStatus name, audio tells whether it sends audio.
 */
@JsonTypeName(EventNames.PARTICIPANT_UPDATED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParticipantUpdated extends Event {
    public String conferenceId;
    public String participantId;
    public String name;
    public String externalId;
    public String avatarUrl;
    public String status;
    public String participantType;
    public Boolean audio;

    /**
     * False when the message says nothing about audio.
     */
    public boolean isAudio() {
        return Boolean.TRUE.equals(audio);
    }

    @Override
    public String getType() {
        return EventNames.PARTICIPANT_UPDATED;
    }
}
