package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Sent when a conference is destroyed; the SDK also posts one when a push tells it so.
 */
@JsonTypeName(EventNames.CONFERENCE_DESTROYED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConferenceDestroyedPush extends Event {
    public String conferenceId;

    /**
     * Jackson needs this no-argument constructor to deserialize.
     */
    public ConferenceDestroyedPush() {
    }

    public ConferenceDestroyedPush(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    @Override
    public String getType() {
        return EventNames.CONFERENCE_DESTROYED;
    }
}
