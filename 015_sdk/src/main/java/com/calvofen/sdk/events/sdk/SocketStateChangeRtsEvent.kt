/*
 * Socket state change for the RTS socket, passing the same state up to the base state field.
 */
package com.calvofen.sdk.events.sdk

import com.calvofen.sdk.services.authenticate.WebSocketState

data class SocketStateChangeRtsEvent(val socketState: WebSocketState) : SocketStateChangeEvent(socketState)
