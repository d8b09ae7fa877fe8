/*
 * Internal event that carries the list of currently active RTS layers to its listeners.
 */
package com.calvofen.sdk.events.sdk

import com.calvofen.sdk.network.websocket.RtsLayersDataLayer
import com.calvofen.sdk.utils.InternalEvent

import java.util.ArrayList

@InternalEvent
class RtsLayersEvent(
        val activeLayers: ArrayList<RtsLayersDataLayer>
)
