/*
 * Maps an EventNames.SDK_CONFERENCE_ENDED message with the ended conference's id and alias; other
 * keys are ignored.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A conference of this application ended.
 */
@JsonTypeName(EventNames.SDK_CONFERENCE_ENDED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SdkConferenceEnded extends Event {
    public String conferenceId;
    public String conferenceAlias;

    @Override
    public String getType() {
        return EventNames.SDK_CONFERENCE_ENDED;
    }
}
