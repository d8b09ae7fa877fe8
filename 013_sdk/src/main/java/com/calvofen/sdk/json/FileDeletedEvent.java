/*
 * Event decoded for the FILE_DELETED type id; Jackson fills files from the payload and ignores any
 * other keys.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.models.v1.File;
import com.calvofen.sdk.utils.ToDelete;

import java.util.List;

@JsonTypeName(EventNames.FILE_DELETED)
@JsonIgnoreProperties(ignoreUnknown = true)
@ToDelete
public class FileDeletedEvent extends Event {
    public List<File> files;

    @Override
    public String getType() {
        return EventNames.FILE_DELETED;
    }
}
