/*
 * WebRTC stats settings: an "enabled" switch, a sampling frequency in seconds and a batch size.
 */
package com.calvofen.sdk.services.telemetry.rest

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class TelemetryConfigurationWebRtc(
        @field:JsonProperty("enabled")
        val isEnabled: Boolean = true,
        val samplingFreqSec: Int = DEFAULT_SAMPLING_FEQ_SEC,
        val batch: Int = DEFAULT_BATCH_SIZE) {

    /**
     * TelemetryConfiguration falls back to these when webrtc is null; a zero in either value
     * disables WebRTC telemetry.
     */
    companion object {

        const val DEFAULT_SAMPLING_FEQ_SEC: Int = 10

        const val DEFAULT_BATCH_SIZE: Int = 3
    }
}
