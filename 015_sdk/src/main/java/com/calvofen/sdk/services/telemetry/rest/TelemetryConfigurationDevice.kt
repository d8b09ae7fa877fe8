/*
 * Device telemetry switch, mapped by Jackson from the JSON field "enabled" and on by default.
 */
package com.calvofen.sdk.services.telemetry.rest

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class TelemetryConfigurationDevice(
    @field:JsonProperty("enabled")
    val isEnabled: Boolean = true
)
