package com.calvofen.sdk.network.websocket

/**
 * Pairs a view request and an SDP.
 */
data class RtsViewCommand (
    var sdp : String? = null,

    var streamId : String? = null,                     // ID of the conference stream to be viewed
    var pinnedSourceId : String? = null,               // If not null, which Rts Source ID to follow, otherwise null.
    var excludedSourceIds : List<String>? = null,      // Source IDs to exclude from the view.
    var vad : Boolean = false,
    var events : List<RtsEvents>? = null               // Events requested for this viewer.
) : RtsCommand(
        type="view"
    )
