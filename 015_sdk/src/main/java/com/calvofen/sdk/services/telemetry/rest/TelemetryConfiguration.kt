/*
 * Keeps a Jackson-read telemetry configuration with its creation time and lifetime in seconds.
 * Each section may be null, and the WebRTC helpers then fall back to defaults.
 */
package com.calvofen.sdk.services.telemetry.rest

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class TelemetryConfiguration(
        val timestamp: Long = System.currentTimeMillis(),
        val ttl: Long = DEFAULT_TTL,
        val webrtc: TelemetryConfigurationWebRtc? = null,
        val dvc: TelemetryConfigurationDvc? = null,
        val device: TelemetryConfigurationDevice? = null,
        val events: TelemetryConfigurationEvents? = null,
        val rts: TelemetryConfigurationRts? = null) {

    constructor(ttl: Long) : this(System.currentTimeMillis(), ttl, null, null, null, null, null)

    /**
     * True once the configuration's age exceeds ttl seconds; the default of 3600 gives 3,600,000
     * ms.
     */
    fun needRefresh(): Boolean {
        val now = System.currentTimeMillis()
        val diff = now - timestamp
        return diff > ttl.times(SEC_TO_MILIS)
    }

    /**
     * Off when either the sampling frequency or the batch size is zero, or when webrtc is absent.
     */
    fun webrtcEnabled(): Boolean = samplingFreqSec() != 0 && batch() != 0 && (webrtc?.isEnabled ?: false)

    fun samplingFreqSec() = webrtc?.samplingFreqSec ?: TelemetryConfigurationWebRtc.DEFAULT_SAMPLING_FEQ_SEC

    fun batch() = webrtc?.batch ?: TelemetryConfigurationWebRtc.DEFAULT_BATCH_SIZE

    companion object {

        const val DEFAULT_TTL = 60L * 60L //60 min

        const val SEC_TO_MILIS = 1000
    }
}
