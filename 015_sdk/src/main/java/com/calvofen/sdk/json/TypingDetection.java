package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Tells that a participant started or stopped typing; comes inside a BroadcastEvent.
 */
@JsonTypeName(EventNames.TYPING_DETECTION)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TypingDetection extends Event {
    public String conferenceId;
    public String participantId;
    public boolean isTyping;

    @Override
    public String getType() {
        return EventNames.TYPING_DETECTION;
    }
}
