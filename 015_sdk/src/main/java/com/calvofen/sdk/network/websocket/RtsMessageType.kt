package com.calvofen.sdk.network.websocket

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Value of "type" in the frames of the RTS socket: the SDK sends commands, the server answers
 * with a response or an error for the same transId, and pushes events.
 */
enum class RtsMessageType {
    @JsonProperty("cmd")
    COMMAND,

    @JsonProperty("response")
    RESPONSE,

    @JsonProperty("error")
    ERROR,

    @JsonProperty("event")
    EVENT
}
