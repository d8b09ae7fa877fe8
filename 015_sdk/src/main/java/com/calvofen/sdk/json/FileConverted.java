/*
 * Maps an EventNames.FILE_CONVERTED message onto public fields, each bound to an explicit JSON
 * key.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A file uploaded for presentation was converted into imageCount pages.
 */
@JsonTypeName(EventNames.FILE_CONVERTED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileConverted extends Event {
    @JsonProperty("fileId")
    public String fileId;

    @JsonProperty("fileName")
    public String fileName;

    /**
     * A long, so a size above 2147483647 bytes still fits.
     */
    @JsonProperty("size")
    public long size;

    /**
     * Number of pages the conversion produced; 0 when the key is absent.
     */
    @JsonProperty("imageCount")
    public int imageCount;

    @Override
    public String getType() {
        return EventNames.FILE_CONVERTED;
    }
}
