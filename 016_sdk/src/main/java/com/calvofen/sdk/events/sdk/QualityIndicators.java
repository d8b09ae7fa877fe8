/*
 * Event holding a Mean Opinion Score. Jackson builds it through the annotated constructor from the
 * mos property, and getType reports it under the quality indicators event name.
 */
package com.calvofen.sdk.events.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.EventNames;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

@Annotate
@FromSDK
public class QualityIndicators extends Event {
    //Mean Opinion Score
    public float mos;

    @JsonCreator
    public QualityIndicators(@JsonProperty("mos") float mos){
        this.mos = mos;
    }

    @Override
    public String getType() {
        return EventNames.QUALITY_INDICATORS;
    }
}
