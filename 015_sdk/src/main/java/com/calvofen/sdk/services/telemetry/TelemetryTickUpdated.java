/*
 * Event carrying the state of the telemetry tick that has just run, AGGREGATE or POST.
 */
package com.calvofen.sdk.services.telemetry;

import androidx.annotation.NonNull;

/**
 * Posted after each telemetry tick.
 */
public class TelemetryTickUpdated {

    @NonNull
    public final TelemetryTickState state;

    public TelemetryTickUpdated(@NonNull TelemetryTickState state) {
        this.state = state;
    }
}
