package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Sent on the comms socket to acknowledge an UpdateToken message; amu is the value that message
 * carried.
 */
public class AckMessage {
    @JsonProperty("type")
    public final String type = "Ack";

    @JsonProperty("amu")
    public final String amu;

    public AckMessage(String amu) {
        this.amu = amu;
    }
}
