/*
 * Maps an EventNames.ACTIVE_SPEAKER_CHANGE_EVENT socket message onto plain public fields, ignoring
 * keys it does not declare. getType returns the same name as the annotation.
 */
package com.calvofen.sdk.events.websocket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.EventNames;

import java.util.List;

/**
 * Ids of the active speakers of a conference; turned into ActiveSpeakerChangeEvent.
 */
@JsonTypeName(EventNames.ACTIVE_SPEAKER_CHANGE_EVENT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class InternalActiveSpeakerChangeEvent extends Event {
    public String conferenceId;
    /**
     * Participant ids of the current speakers as the message lists them; null if the key is
     * missing, so callers must check before iterating.
     */
    public List<String> activeSpeakers;

    @Override
    public String getType() {
        return EventNames.ACTIVE_SPEAKER_CHANGE_EVENT;
    }
}
