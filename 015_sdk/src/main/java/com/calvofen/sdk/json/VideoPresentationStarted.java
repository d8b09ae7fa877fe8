package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A participant started to present the video at url; timestamp is the position (ms).
 */
@JsonTypeName(EventNames.VIDEO_PRESENTATION_STARTED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoPresentationStarted extends Event {
    @JsonProperty("key")
    public String key;

    @JsonProperty("conferenceId")
    public String conferenceId;

    /**
     * The JSON name is "userId", as in VideoPresentationStopped.
     */
    @JsonProperty("userId")
    public String participantId;

    @JsonProperty("url")
    public String url;

    @JsonProperty("timestamp")
    public long timestamp;

    @Override
    public String getType() {
        return EventNames.VIDEO_PRESENTATION_STARTED;
    }
}
