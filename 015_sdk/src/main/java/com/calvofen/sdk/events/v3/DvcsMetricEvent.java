/*
 * Socket event Jackson decodes under the DVCS_METRIC_EVENT name; unknown properties are ignored,
 * and absent ones leave the public fields null.
 */
package com.calvofen.sdk.events.v3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.EventNames;

import java.util.Map;

/**
 * Voice quality metrics the backend computed for a participant of a conference.
 */
@JsonTypeName(EventNames.DVCS_METRIC_EVENT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DvcsMetricEvent extends Event {
    public String conferenceId;
    public String participantId;
    public Map<String, Object> metrics;

    /**
     * Returns the same name as the JsonTypeName annotation, so decoding and dispatch use one key.
     */
    @Override
    public String getType() {
        return EventNames.DVCS_METRIC_EVENT;
    }
}
