package com.calvofen.sdk.services.telemetry;

/**
 * What the last telemetry tick did: keep the sample for the batch, or post the batch.
 */
public enum TelemetryTickState {
    AGGREGATE,
    POST
}
