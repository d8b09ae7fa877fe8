/*
 * Pairs a WebSocket URL with its ICE servers, the list starting empty rather than null.
 */
package com.calvofen.sdk.models

data class RtsSubscribeResult(
        var wsUrl: String? = null,
        var iceServers: List<RtsSubscribeResponseIceServer>? = ArrayList()
)
