/*
 * Open base for socket state events, which subclasses fill with their own state.
 */
package com.calvofen.sdk.events.sdk

import com.calvofen.sdk.services.authenticate.WebSocketState

open class SocketStateChangeEvent(
        val state: WebSocketState
)
