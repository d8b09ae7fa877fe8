/*
 * Describes one encoding layer by its id, simulcast, spatial and temporal indices and bitrate;
 * unknown JSON fields are ignored when read.
 */
package com.calvofen.sdk.network.websocket

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class RtsLayersDataLayer(

	var encodingId: String? = null,
	var simulcastIdx: Int? = null,
	var spatialLayerId: Int? = null,
	var temporalLayerId: Int? = null,
	var bitrate: Int? = null
)
