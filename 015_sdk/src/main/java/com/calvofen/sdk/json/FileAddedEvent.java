/*
 * Maps an EventNames.FILE_ADDED message listing files shared in a conference; unknown keys are
 * ignored.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.models.v1.File;

import java.util.List;

/**
 * Files shared in a conference.
 */
@JsonTypeName(EventNames.FILE_ADDED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileAddedEvent extends Event {
    public String conferenceId;
    /**
     * Null when the message has no files key, not an empty list.
     */
    public List<File> files;

    @Override
    public String getType() {
        return EventNames.FILE_ADDED;
    }
}
