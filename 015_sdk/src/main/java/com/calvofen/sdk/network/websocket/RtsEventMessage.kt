/*
 * An RtsMessage subtype carrying one RtsEvents value as its name, null when unset.
 */
package com.calvofen.sdk.network.websocket

data class RtsEventMessage(
        var name: RtsEvents? = null
): RtsMessage()
