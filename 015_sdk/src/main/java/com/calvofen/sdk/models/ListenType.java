package com.calvofen.sdk.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How a listener receives the conference: each participant's media (REGULAR) or the mixed stream
 * (MIXED). Sent as "listenMode" in the join request.
 */
public enum ListenType {
    @JsonProperty("regular")
    REGULAR,

    @JsonProperty("mixed")
    MIXED
}
