/*
 * Wraps one telemetry sample for a conference and user: the constructor builds a MetricsHolder
 * from the stats and the previous holder, and toJson writes the identifiers, timestamp, fixed type
 * and version around its metrics. Passing metricsHolder into the next WebRTCStats gives that
 * sample its bitrate baseline.
 */
package com.calvofen.sdk.telemetry;

import com.google.gson.JsonObject;
import com.calvofen.stats.LocalStats;

import java.util.List;

public class WebRTCStats
{
    public final String type = "webrtc";
    public String version = "1.0";
    public String userId;
    public long timestamp;
    public String conferenceId;
    public JsonObject metrics;

    public MetricsHolder metricsHolder;

    private WebRTCStats() {
        timestamp = System.currentTimeMillis();
    }

    public WebRTCStats(String conferenceId, String userId, List<LocalStats> stats, MetricsHolder previous, long timestamp) {
        this.conferenceId = conferenceId;
        this.userId = userId;
        metricsHolder =  new MetricsHolder(stats, timestamp, previous);
        metrics = metricsHolder.metrics;
        this.timestamp = timestamp;
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();

        object.addProperty("conferenceId", conferenceId);
        object.addProperty("timestamp", timestamp);
        object.addProperty("type", type);
        object.addProperty("userId", userId);
        object.addProperty("version", version);
        object.add("metrics", metrics);
        return object;
    }
}
