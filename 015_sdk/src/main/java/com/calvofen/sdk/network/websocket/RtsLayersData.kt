/*
 * Wraps the medias part of a layers message as an untyped Jackson tree.
 */
package com.calvofen.sdk.network.websocket

import com.fasterxml.jackson.databind.JsonNode

data class RtsLayersData(
	var medias: JsonNode? = null
)
