/*
 * Passes the fixed name "select" to RtsCommand and carries the chosen layer.
 */
package com.calvofen.sdk.network.websocket

data class RtsSelectCommand(var layer: RtsSelectDataLayer? = null) : RtsCommand("select")
