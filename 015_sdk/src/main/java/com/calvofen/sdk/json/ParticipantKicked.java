package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Sent when a participant was kicked out of a conference.
 */
@JsonTypeName(EventNames.PARTICIPANT_KICKED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParticipantKicked extends Event {
    public String conferenceId;
    public String participantId;

    @Override
    public String getType() {
        return EventNames.PARTICIPANT_KICKED;
    }
}
