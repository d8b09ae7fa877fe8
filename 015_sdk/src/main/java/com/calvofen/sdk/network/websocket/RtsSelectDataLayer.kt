/*
 * Identifies the layer to select by encoding id only, ignoring unknown JSON fields.
 */
package com.calvofen.sdk.network.websocket

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class RtsSelectDataLayer(var encodingId: String? = null)
