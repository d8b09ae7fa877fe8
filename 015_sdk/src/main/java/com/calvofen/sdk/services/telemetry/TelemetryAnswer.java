package com.calvofen.sdk.services.telemetry;

import androidx.annotation.Nullable;

import okhttp3.Headers;

/**
 * Result of a telemetry upload: when the request was sent, the response headers and the value.
 */
public class TelemetryAnswer<T> {

    public final long requestTimestamp;

    @Nullable
    public final Headers headers;

    public final T holder;

    public TelemetryAnswer(long requestTimestamp, @Nullable Headers headers, T holder) {
        this.requestTimestamp = requestTimestamp;
        this.headers = headers;
        this.holder = holder;
    }

    @Override
    public String toString() {
        return "TelemetryAnswer{requestTimestamp=" + requestTimestamp + ", holder=" + holder + "}";
    }
}
