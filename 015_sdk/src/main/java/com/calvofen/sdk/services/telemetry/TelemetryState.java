package com.calvofen.sdk.services.telemetry;

/**
 * State of the telemetry tick loop of the TelemetryService.
 */
public enum TelemetryState {
    STOPPED,
    STARTING,
    STARTED
}
