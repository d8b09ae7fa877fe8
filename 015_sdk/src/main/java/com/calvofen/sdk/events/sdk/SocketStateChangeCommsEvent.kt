/*
 * Socket state change for the comms socket, passing the same state up to the base state field.
 */
package com.calvofen.sdk.events.sdk

import com.calvofen.sdk.services.authenticate.WebSocketState

data class SocketStateChangeCommsEvent(val socketState: WebSocketState) : SocketStateChangeEvent(socketState)
