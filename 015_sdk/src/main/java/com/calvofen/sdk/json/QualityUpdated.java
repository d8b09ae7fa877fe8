/*
 * Maps an EventNames.QUALITY_UPDATED message holding per-participant quality values for one
 * conference.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.models.v1.ConferenceUser;

import java.util.ArrayList;
import java.util.List;

/**
 * New quality values of the listed participants of a conference.
 */
@JsonTypeName(EventNames.QUALITY_UPDATED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class QualityUpdated extends Event {
    public String conferenceId;
    /**
     * Starts as an empty list, so an absent participants key leaves it empty instead of null.
     */
    public List<ConferenceUser> participants = new ArrayList<>();

    @Override
    public String getType() {
        return EventNames.QUALITY_UPDATED;
    }
}
