/*
 * Event telemetry settings read by Jackson: an "enabled" switch, a trace flag, a flush interval in
 * seconds and a batch size.
 */
package com.calvofen.sdk.services.telemetry.rest

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class TelemetryConfigurationEvents(
        @field:JsonProperty("enabled")
        val isEnabled: Boolean = true,
        val trace: Boolean = true,
        val flushSec: Long = DEFAULT_FLUSH_SEC,
        val batch: Int = DEFAULT_BATCH_SIZE) {

    /**
     * Fallbacks used by the constructor parameters above.
     */
    companion object {

        const val DEFAULT_FLUSH_SEC: Long = 10L

        const val DEFAULT_BATCH_SIZE: Int = 3
    }
}
