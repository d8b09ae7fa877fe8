package com.calvofen.sdk.network.websocket

/**
 * Response to an RTS view request.
 */
data class RtsViewResponse (
    var sdp : String? = null,

    var subscriberId : String? = null,
    var clusterId : String? = null,
    var streamId : String? = null,
    var streamViewId : String? = null
)
