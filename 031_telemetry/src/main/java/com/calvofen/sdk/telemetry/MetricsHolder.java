/*
 * Turns one snapshot of per-user WebRTC stats into a trimmed Gson object keyed by user id. For
 * each user, the constructor passes the stats through LocalStats.filterStatsArray with a fixed
 * type list and keeps only nominated candidate pairs. It then finds each object's counterpart in
 * the previous holder's userStats, adds bitrate fields through BitrateFilter and whitelists keys
 * through MetricsFilter. userStats keeps the objects before whitelisting, and timestamp keeps the
 * snapshot time, so passing this holder as previous_metrics to the next constructor lets that
 * snapshot compute deltas.
 */
package com.calvofen.sdk.telemetry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.stats.LocalStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MetricsHolder {

    public interface SpecificFilter {
        boolean valid(@Nullable JsonObject object);
    }

    /**
     * Reads a JSON boolean. If that throws, it compares the string form with "true"
     * case-insensitively, and anything unreadable gives false.
     */
    public static boolean asBoolean(JsonElement element) {
        try {
            return element.getAsBoolean();
        } catch (Exception e) {
            try {
                return "true".equalsIgnoreCase(element.getAsString());
            } catch (Exception e1) {
                return false;
            }
        }
    }

    private static final String TAG = MetricsHolder.class.getSimpleName();

    private static ArrayList<String> preallocated_filtered_list_type = new ArrayList<>();
    /**
     * Keeps a candidate pair only when it has a nominated field that reads as true.
     */
    private static SpecificFilter filter_candidate = new SpecificFilter() {
        @Override
        public boolean valid(@Nullable JsonObject object) {
            if (null == object) return false;

            try {
                //{"nominated" : true}
                if (!object.has("nominated")) return false;

                return asBoolean(object.get("nominated"));
            } catch (Exception e) {
                return false;
            }
        }
    };

    private BitrateFilter bitrateFilter;
    public final @NonNull JsonObject metrics;
    private long timestamp;
    public HashMap<String, JsonArray> userStats;

    /**
     * Only reached through the public constructor, which finishes initialising userStats and
     * timestamp.
     */
    private MetricsHolder() {
        // the type list is shared by every instance, fill it only once
        if (preallocated_filtered_list_type.isEmpty()) {
            preallocated_filtered_list_type.add("inbound-rtp");
            preallocated_filtered_list_type.add("outbound-rtp");
            preallocated_filtered_list_type.add("remote-inbound-rtp");
            preallocated_filtered_list_type.add("stream");
            preallocated_filtered_list_type.add("track");
            preallocated_filtered_list_type.add("candidate-pair");
            preallocated_filtered_list_type.add("media-source");
        }

        bitrateFilter = new BitrateFilter();
        metrics = new JsonObject();
    }

    public MetricsHolder(HashMap<String, JSONArray> telemetryMetrics, long timestamp, @Nullable MetricsHolder previous_metrics) {
        this();

        userStats = new HashMap<>();

        final HashMap<String, JsonArray> previous_stats = Opt.of(previous_metrics)
                .then(new Opt.ThenAction<MetricsHolder, HashMap<String, JsonArray>>() {
                    @Override
                    public HashMap<String, JsonArray> call(MetricsHolder next) {
                        return next.userStats;
                    }
                }).orNull();

        this.timestamp = timestamp;
        // Milliseconds since the previous snapshot, for example 12000 - 10000 = 2000. Without a
        // previous holder it is the full timestamp, but then there are no previous objects and no
        // bitrate is computed.
        final double diff = timestamp - Opt.of(previous_metrics).then(new Opt.ThenAction<MetricsHolder, Long>() {
            @Override
            public Long call(MetricsHolder next) {
                return next.timestamp;
            }
        }).or(0L);

        for (Map.Entry<String, JSONArray> telemetryMetric : telemetryMetrics.entrySet()) {
            // Each user is handled in its own try, so a failure drops only that user from metrics.
            // If the failure happens after userStats.put, the user still appears in userStats.
            try {
                String userId = telemetryMetric.getKey();
                String string = LocalStats.filterStatsArray(telemetryMetric.getValue(), preallocated_filtered_list_type).toString();
                JsonArray array = new JsonParser().parse(string).getAsJsonArray();

                array = filterCandidate(array);

                final JsonArray filtered = new JsonArray();
                // The stored objects are the same instances that applyBitrate mutates below. So
                // userStats also carries the bitrate fields but not the whitelist trimming, which
                // keeps type and id for the next match.
                userStats.put(userId, array);

                final JsonArray previous_stat = statsForUser(userId, previous_stats);
                MetricsFilter filter = new MetricsFilter();

                for (JsonElement element : array) {
                    if (element.isJsonObject()) {
                        JsonObject object = element.getAsJsonObject();

                        final JsonObject previous_object = getSame(object, previous_stat);
                        object = applyBitrate(object, previous_object, diff);

                        filtered.add(filter.filter(object));
                    }
                }

                metrics.add(userId, filtered);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also drops every element that is not a JSON object.
     */
    private JsonArray filterCandidate(JsonArray array) {
        final JsonArray filtered = new JsonArray();
        for (JsonElement element : array) {
            if (element.isJsonObject()) {
                //candidate pair filter condition
                JsonObject object = element.getAsJsonObject();

                String type = "";

                try {
                    type = (null != object && object.has("type")) ? object.get("type").getAsString() : "";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if ("candidate-pair".equalsIgnoreCase(type)) {
                    if (!filter_candidate.valid(object)) continue;
                }

                filtered.add(element);
            }
        }
        return filtered;
    }

    @NonNull
    private JsonObject applyBitrate(@NonNull JsonObject current, @Nullable JsonObject previous, double diff) {
        if (null != previous) {
            if (bitrateFilter.match(current, previous)) {
                return bitrateFilter.filter(current, previous, diff);
            }
        }
        return current;
    }

    @Nullable
    private JsonObject getSame(@NonNull JsonElement left, @Nullable JsonArray list) {
        if (null == list) return null;


        for (JsonElement object : list) {
            if (object.isJsonObject()) {
                JsonObject leftObj = left.getAsJsonObject();
                JsonObject rightObj = object.getAsJsonObject();

                final boolean match = bitrateFilter.match(leftObj, rightObj);
                if (match) return rightObj;
            }
        }

        return null;
    }

    @Nullable
    private JsonArray statsForUser(@NonNull String userId, @Nullable HashMap<String, JsonArray> global_stats) {
        if (null == global_stats) return null;
        return global_stats.get(userId);
    }


}
