/*
 * Describes one active or inactive media entry and its layers; width and height default to 0, the
 * other fields to null.
 */
package com.calvofen.sdk.network.websocket

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class RtsLayersActiveInactive(

	var id: String? = null,
	var simulcastIdx: Int? = null,
	var bitrate: Int? = null,
	var layers: ArrayList<RtsLayersDataLayer> = ArrayList(),
	var width: Int? = 0,
	var height: Int? = 0
)
