/*
 * Event decoded for the OWN_CONFERENCE_CREATED type id, carrying a participant id and conference
 * details.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.models.v1.ConferenceInfos;
import com.calvofen.sdk.utils.InternalEvent;

@JsonTypeName(EventNames.OWN_CONFERENCE_CREATED)
@JsonIgnoreProperties(ignoreUnknown = true)
@InternalEvent
public class OwnConferenceCreated extends Event {
    public String participantId;

    /**
     * Read from the JSON key conferenceInfo, not from the field name.
     */
    @JsonProperty("conferenceInfo")
    public ConferenceInfos conferenceInfos;

    @Override
    public String getType() {
        return EventNames.OWN_CONFERENCE_CREATED;
    }
}
