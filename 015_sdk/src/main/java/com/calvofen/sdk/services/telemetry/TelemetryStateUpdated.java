package com.calvofen.sdk.services.telemetry;

import androidx.annotation.NonNull;

/**
 * Posted each time the telemetry state is set.
 */
public class TelemetryStateUpdated {

    @NonNull
    public final TelemetryState state;

    public TelemetryStateUpdated(@NonNull TelemetryState state) {
        this.state = state;
    }
}
