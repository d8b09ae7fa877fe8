package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Sent when a participant joined the conference again from another device.
 */
@JsonTypeName(EventNames.PARTICIPANT_SWITCH)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParticipantSwitched extends Event {
    public String conferenceId;
    public String participantId;

    @Override
    public String getType() {
        return EventNames.PARTICIPANT_SWITCH;
    }
}
