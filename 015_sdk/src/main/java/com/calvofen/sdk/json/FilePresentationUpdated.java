/*
 * Maps an EventNames.FILE_PRESENTATION_UPDATED message: the same keys as the started message, with
 * the new page in position.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * The presented file moved to page position of imageCount.
 */
@JsonTypeName(EventNames.FILE_PRESENTATION_UPDATED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilePresentationUpdated extends Event {
    @JsonProperty("conferenceId")
    public String conferenceId;

    @JsonProperty("fileId")
    public String fileId;

    /**
     * Bound to the JSON key userId, not participantId.
     */
    @JsonProperty("userId")
    public String participantId;

    @JsonProperty("imageCount")
    public int imageCount;

    /**
     * The page now shown; an int that is 0 when the key is missing.
     */
    @JsonProperty("position")
    public int position;

    @Override
    public String getType() {
        return EventNames.FILE_PRESENTATION_UPDATED;
    }
}
