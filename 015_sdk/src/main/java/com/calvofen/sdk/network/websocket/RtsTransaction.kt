package com.calvofen.sdk.network.websocket

import com.fasterxml.jackson.databind.JsonNode

/**
 * Identifies a transaction in the response to a request.
 */
data class RtsTransaction (
    var type : RtsMessageType? = null,
    var transId : Int = 0,
    var name : String? = null,
    var data : JsonNode? = null
)
