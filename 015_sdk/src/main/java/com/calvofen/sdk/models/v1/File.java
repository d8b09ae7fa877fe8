package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A file as the file messages list it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class File {
    public String fileId;
    public String name;
}
