/*
 * Settings for the dvc section: an "enabled" switch, on by default, and a log level defaulting to
 * "info".
 */
package com.calvofen.sdk.services.telemetry.rest

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class TelemetryConfigurationDvc(
    @field:JsonProperty("enabled")
    val isEnabled: Boolean = true,
    val logLevel: String = "info"
)
