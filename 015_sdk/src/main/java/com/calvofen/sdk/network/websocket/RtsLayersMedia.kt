/*
 * Groups active and inactive entries plus a layer list, each list starting empty.
 */
package com.calvofen.sdk.network.websocket

data class RtsLayersMedia(
	var active: ArrayList<RtsLayersActiveInactive> = ArrayList(),
	var inactive: ArrayList<RtsLayersActiveInactive> = ArrayList(),
	var layers: ArrayList<RtsLayersDataLayer> = ArrayList()
)
