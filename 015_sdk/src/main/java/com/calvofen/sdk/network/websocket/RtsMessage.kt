/*
 * Base websocket message pairing a type with a raw JSON payload; open, so subclasses can extend
 * it.
 */
package com.calvofen.sdk.network.websocket

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.JsonNode

@JsonIgnoreProperties(ignoreUnknown = true)
open class RtsMessage(var type: RtsMessageType? = null, var data: JsonNode? = null)
