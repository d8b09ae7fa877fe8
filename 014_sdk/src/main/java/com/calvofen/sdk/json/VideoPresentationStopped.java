/*
 * Event payload announcing that a video presentation stopped, carrying the conference, the
 * participant (read from the JSON key "userId") and a key. getType returns the same name given in
 * @JsonTypeName.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("VideoPresentationStopped")
public class VideoPresentationStopped extends Event {
    @JsonProperty("key")
    public String key;

    @JsonProperty("conferenceId")
    public String conferenceId;

    @JsonProperty("userId")
    public String participantId;

    public VideoPresentationStopped() {
    }

    /**
     * Runs the no-arg constructor first, then stores keyId in the field named key.
     */
    public VideoPresentationStopped(String conferenceId, String participantId, String keyId) {
        this();
        this.conferenceId = conferenceId;
        this.participantId = participantId;
        this.key = keyId;
    }

    @Override
    public String getType() {
        return "VideoPresentationStopped";
    }
}
