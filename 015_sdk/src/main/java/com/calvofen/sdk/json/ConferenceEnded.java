package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Sent when a conference ended for everyone; closes the local media of that conference.
 */
@JsonTypeName(EventNames.CONFERENCE_ENDED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConferenceEnded extends Event {
    public String conferenceId;

    @Override
    public String getType() {
        return EventNames.CONFERENCE_ENDED;
    }
}
