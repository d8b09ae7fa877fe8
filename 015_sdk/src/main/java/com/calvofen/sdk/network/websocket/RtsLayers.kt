/*
 * Describes one layer by type and name, with data defaulting to a new RtsLayersData.
 */
package com.calvofen.sdk.network.websocket

data class RtsLayers(
        var type: String? = null,
        var name: String? = null,
        var data: RtsLayersData? = RtsLayersData()
)
