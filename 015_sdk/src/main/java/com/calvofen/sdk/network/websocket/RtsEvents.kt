package com.calvofen.sdk.network.websocket

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Names of the RTS socket events a viewer can ask for in its view command.
 */
enum class RtsEvents {
    @JsonProperty("layers")
    LAYERS
}
