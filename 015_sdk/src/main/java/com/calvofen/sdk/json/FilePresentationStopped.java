/*
 * Maps an EventNames.FILE_PRESENTATION_STOPPED message naming the conference, file and presenter;
 * unknown keys are skipped.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A participant stopped to present a file.
 */
@JsonTypeName(EventNames.FILE_PRESENTATION_STOPPED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilePresentationStopped extends Event {
    @JsonProperty("conferenceId")
    public String conferenceId;

    @JsonProperty("fileId")
    public String fileId;

    /**
     * Bound to the JSON key userId, as in the started and updated messages.
     */
    @JsonProperty("userId")
    public String participantId;

    @Override
    public String getType() {
        return EventNames.FILE_PRESENTATION_STOPPED;
    }
}
