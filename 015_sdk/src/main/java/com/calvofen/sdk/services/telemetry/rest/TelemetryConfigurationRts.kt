/*
 * RTS telemetry switch from the JSON field "enabled"; unlike the other sections, it defaults to
 * off.
 */
package com.calvofen.sdk.services.telemetry.rest

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class TelemetryConfigurationRts(
    @field:JsonProperty("enabled")
    val isEnabled: Boolean = false
)
