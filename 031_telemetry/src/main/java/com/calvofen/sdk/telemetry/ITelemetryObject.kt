package com.calvofen.sdk.telemetry

import com.google.gson.JsonObject

/**
 * One entry of a telemetry batch, sent under its timestamp.
 */
interface ITelemetryObject {
    val timestamp: Long

    fun toJson(): JsonObject
}
