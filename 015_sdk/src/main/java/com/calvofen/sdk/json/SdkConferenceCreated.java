/*
 * Maps an EventNames.SDK_CONFERENCE_CREATED message with the new conference's id and alias; other
 * keys are ignored.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A conference of this application was created.
 */
@JsonTypeName(EventNames.SDK_CONFERENCE_CREATED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SdkConferenceCreated extends Event {
    public String conferenceId;
    public String conferenceAlias;

    @Override
    public String getType() {
        return EventNames.SDK_CONFERENCE_CREATED;
    }
}
