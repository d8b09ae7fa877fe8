/*
 * Builds the per-user metrics payload for one stats sample. For each LocalStats it keeps entries
 * of the listed types, drops non-nominated candidate pairs, stores the result in userStats, pairs
 * each entry with its match in the previous holder's userStats to add bitrates over the elapsed
 * time, and trims each entry with MetricsFilter into metrics under the user id. Only the previous
 * holder's timestamp and userStats are read.
 */
package com.calvofen.sdk.telemetry;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.stats.LocalStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MetricsHolder
{
    private static final String TAG = MetricsHolder.class.getSimpleName();

    /**
     * Stats types handed to LocalStats.filterStatsArray; filled by the first holder built and
     * reused by every later one.
     */
    private static ArrayList<String> preallocated_filtered_list_type = new ArrayList<>();

    private long timestamp;

    @NonNull
    public final JsonObject metrics;

    //user id => stats array
    public HashMap<String, JsonArray> userStats;

    /**
     * Accepts only candidate pairs whose nominated field reads as true; a missing or unreadable
     * field rejects the pair.
     */
    private static SpecificFilter filter_candidate = new SpecificFilter() {
        @Override
        public boolean valid(@Nullable JsonObject object) {
            if (null == object)
                return false;

            try {
                if (object.has("nominated")) {
                    return asBoolean(object.get("nominated"));
                }
            } catch (Exception e) {
            }
            return false;
        }
    };

    /**
     * Falls back to comparing the string form with true ignoring case; anything that fails both
     * reads returns false.
     */
    public static boolean asBoolean(JsonElement element) {
        try {
            return element.getAsBoolean();
        } catch (Exception e) {

            try {
                return "true".equalsIgnoreCase(element.getAsString());
            } catch (Exception e2) {}
        }

        return false;
    }

    private MetricsHolder() {

        //the list is shared by every holder, fill it only once
        if (preallocated_filtered_list_type.isEmpty()) {
            //BYTES RECEIVED TO BITRATE RECEIVED
            preallocated_filtered_list_type.add("inbound-rtp");

            //BYTES SENT TO BITRATE SENT
            preallocated_filtered_list_type.add("outbound-rtp");

            preallocated_filtered_list_type.add("remote-inbound-rtp");

            preallocated_filtered_list_type.add("stream");
            preallocated_filtered_list_type.add("track");

            //we want the complete candidate (same as audio or video tracks)
            // (but we want to filter them)
            preallocated_filtered_list_type.add("candidate-pair");
        }

        bitrateFilter = new BitrateFilter();

        metrics = new JsonObject();
    }

    private BitrateFilter bitrateFilter;

    public MetricsHolder(List<LocalStats> stats, long timestamp, @Nullable MetricsHolder previous_metrics) {
        this();

        userStats = new HashMap<String, JsonArray>();

        HashMap<String, JsonArray> previous_stats = Opt.of(previous_metrics).then((MetricsHolder c) -> c.userStats).orNull();
        this.timestamp = timestamp;
        // With no previous holder the elapsed time is the whole timestamp, but no bitrate is
        // computed then, because there is no previous entry to match.
        final double diff = timestamp - Opt.of(previous_metrics).then((MetricsHolder c) -> c.timestamp).or(0L);

        // An exception for one user is printed and that user is left out of metrics, while the
        // other users are still processed.
        for (LocalStats stat : stats) {
            try {
                String userId = stat.userId;
                String stat_json = LocalStats.filterStatsArray(stat.getRawJson(), preallocated_filtered_list_type).toString();
                JsonArray array = new JsonParser().parse(stat_json).getAsJsonArray();
                //we set a filter here as well
                array = filterCandidate(array);

                JsonArray filtered = new JsonArray();
                //for further computation
                userStats.put(userId, array);
                // userStats keeps entries before the whitelist, so the next holder still finds the
                // byte counters and ids it needs to match; the bitrate fields added below end up
                // in these same objects.
                JsonArray previous_stat = statsForUser(userId, previous_stats);

                MetricsFilter filter = new MetricsFilter();

                for (JsonElement element : array) {
                    if (element.isJsonObject()) {
                        JsonObject object = element.getAsJsonObject();
                        //find the matching one for the previous diff

                        JsonObject previous_object = getSame(object, previous_stat);
                        // Bitrate is added before MetricsFilter runs so the bitrateSent and
                        // bitrateReceived keys exist when the whitelist keeps them.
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
     * Non-object elements are dropped too, and an entry whose type cannot be read counts as an
     * empty type and is kept.
     */
    private JsonArray filterCandidate(JsonArray array) {
        JsonArray filtered = new JsonArray();
        for (JsonElement element : array) {
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                String type = "";
                try {
                    type = null != object && object.has("type") ? object.get("type").getAsString() : "";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (("candidate-pair").equalsIgnoreCase(type)) {
                    if (!filter_candidate.valid(object)) {
                        continue;
                    }
                }

                filtered.add(element);
            }
        }
        return filtered;
    }

    @NonNull
    private JsonObject applyBitrate(@NonNull JsonObject current, @Nullable JsonObject previous, double diff) {
        if (null != previous && bitrateFilter.match(current, previous)) {
            return bitrateFilter.filter(current, previous, diff);
        }

        return current;
    }

    @Nullable
    private JsonObject getSame(@NonNull JsonElement left, @Nullable JsonArray list) {
        if (null == list) return null;

        for (JsonElement right: list) {
            if (!right.isJsonObject())
                continue;

            JsonObject leftObj = left.getAsJsonObject();
            JsonObject rightObj = right.getAsJsonObject();

            if (bitrateFilter.match(leftObj, rightObj)) {
                return rightObj;
            }
        }
        return null;
    }

    @Nullable
    private JsonArray statsForUser(@NonNull String userId, @Nullable HashMap<String, JsonArray> map) {
        if (null == map)
            return null;

        return map.get(userId);
    }

    public interface SpecificFilter {
        boolean valid(@Nullable JsonObject object);
    }
}
