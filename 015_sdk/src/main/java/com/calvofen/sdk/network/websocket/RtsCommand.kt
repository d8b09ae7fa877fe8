package com.calvofen.sdk.network.websocket

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Base of the commands sent through RtsWebSocket.send: the command name goes in the transaction,
 * the fields of the subclass become its data.
 */
open class RtsCommand(type: String) {
    @get:JsonIgnore
    val name: String = type
}
