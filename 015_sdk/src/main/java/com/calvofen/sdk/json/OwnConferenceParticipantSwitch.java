package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Sent when the local participant joined its conference from another device; a live conference is left here.
 */
@JsonTypeName(EventNames.OWN_USER_SWITCH)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OwnConferenceParticipantSwitch extends Event {
    public String conferenceId;
    public String participantId;

    @Override
    public String getType() {
        return EventNames.OWN_USER_SWITCH;
    }
}
