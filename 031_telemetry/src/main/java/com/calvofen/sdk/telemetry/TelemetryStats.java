/*
 * Assembles one webrtc telemetry record for a conference and user and serialises it with toJson.
 * The constructor builds a MetricsHolder from the raw per-user stats and the previous holder,
 * converts the org.json device stats to Gson, and maps each alarm to its severity ordinal.
 * getWebrtcMetricsHolder exposes the new holder so it can be supplied as previous for the next
 * record.
 */
package com.calvofen.sdk.telemetry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.sdk.utils.Opt;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelemetryStats implements ITelemetryObject {

    private static final String VERSION = "1.1";
    private static final String TYPE = "webrtc";

    private MetricsHolder webrtcMetricsHolder;
    private String conferenceId;
    private String userId;
    private long timestamp;
    private JsonObject metrics;
    private JsonElement dvcStats;
    private JsonObject devices;
    private JsonObject ragAlarms;

    private TelemetryStats() {
        timestamp = System.currentTimeMillis();
    }

    public TelemetryStats(String conferenceId, String userId, HashMap<String, JSONArray> telemetryMetrics, MetricsHolder previous, long timestamp, JSONObject dvcStats, JsonObject devices, HashMap<DvcAlarm, DvcSeverity> ragAlarms) {
        this.conferenceId = conferenceId;
        this.userId = userId;
        webrtcMetricsHolder = new MetricsHolder(telemetryMetrics, timestamp, previous);
        metrics = webrtcMetricsHolder.metrics;
        this.timestamp = timestamp;
        this.dvcStats = null;
        if (null != dvcStats) {
            // Round-trips through a string to move from org.json to Gson.
            this.dvcStats = JsonParser.parseString(dvcStats.toString());
        }

        this.devices = devices;
        this.ragAlarms = new JsonObject();
        // ragAlarms must be non-null here. An empty map gives an empty ragAlarms object, which
        // toJson still emits.
        final Set<DvcAlarm> alarms = ragAlarms.keySet();
        for (DvcAlarm alarm : alarms) {
            // A null severity is sent as the ordinal of UNKNOWN. Ordinals follow the declaration
            // order of DvcSeverity, so reordering that enum changes the emitted numbers.
            final DvcSeverity severity = Opt.of(ragAlarms.get(alarm))
                    .or(DvcSeverity.UNKNOWN);
            this.ragAlarms.addProperty(alarm.toAlarmProperty(), Integer.valueOf(severity.ordinal()));
        }
    }

    public MetricsHolder getWebrtcMetricsHolder() {
        return webrtcMetricsHolder;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("conferenceId", conferenceId);
        object.addProperty("timestamp", timestamp);
        object.addProperty("type", TYPE);
        object.addProperty("userId", userId);
        object.addProperty("version", VERSION);
        object.add("metrics", metrics);
        if (null != dvcStats) {
            object.add("dvcStats", dvcStats);
        }
        if (null != this.devices) {
            // devices is left out when it is null or empty, while dvcStats is left out only when
            // null.
            if (!this.devices.entrySet().isEmpty()) {
                object.add("devices", devices);
            }
        }
        object.add("ragAlarms", ragAlarms);
        return object;
    }
}
