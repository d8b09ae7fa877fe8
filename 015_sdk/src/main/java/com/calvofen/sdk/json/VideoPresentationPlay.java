package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * The presented video plays from timestamp (ms).
 */
@JsonTypeName(EventNames.VIDEO_PRESENTATION_PLAY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoPresentationPlay extends Event {
    @JsonProperty("key")
    public String key;

    @JsonProperty("conferenceId")
    public String conferenceId;

    /**
     * The JSON name is "userId", as in VideoPresentationStopped.
     */
    @JsonProperty("userId")
    public String participantId;

    @JsonProperty("timestamp")
    public long timestamp;

    @Override
    public String getType() {
        return EventNames.VIDEO_PRESENTATION_PLAY;
    }
}
