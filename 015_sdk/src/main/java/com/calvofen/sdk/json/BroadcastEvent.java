package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Wraps another message (only TypingDetection is passed on); message is the raw inner text.
 */
@JsonTypeName(EventNames.BROADCAST_EVENT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BroadcastEvent extends Event {
    public String message;

    @Override
    public String getType() {
        return EventNames.BROADCAST_EVENT;
    }
}
