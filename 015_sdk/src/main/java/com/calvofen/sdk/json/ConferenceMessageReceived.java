package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A message sent to a conference; message is the raw text, itself decoded again by the dispatcher.
 */
@JsonTypeName(EventNames.CONFERENCE_MESSAGE_RECEIVED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConferenceMessageReceived extends Event {
    public String conferenceId;
    public String userId;
    public String message;

    @Override
    public String getType() {
        return EventNames.CONFERENCE_MESSAGE_RECEIVED;
    }
}
