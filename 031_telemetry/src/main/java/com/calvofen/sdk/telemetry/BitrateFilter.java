/*
 * Adds computed bitrate fields to WebRTC stats objects by comparing byte counters between two
 * snapshots. match decides whether a previous object describes the same stat as the current one.
 * filter, used for such a pair, writes bitrateReceived or bitrateSent into the current object in
 * place, following a fixed table of type-to-field transforms. A Transform reads the raw counter,
 * and returns -1 for objects whose type differs from its own.
 */
package com.calvofen.sdk.telemetry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.calvofen.sdk.telemetry.utils.TeleLog;
import com.calvofen.sdk.utils.Opt;

public class BitrateFilter {

    /**
     * Both candidate-pair entries apply to the same object, so a candidate pair gets both
     * bitrateSent and bitrateReceived.
     */
    private Transform[] transforms = new Transform[]{
            new Transform("inbound-rtp", "bytesReceived", "bitrateReceived"),
            new Transform("outbound-rtp", "bytesSent", "bitrateSent"),
            new Transform("candidate-pair", "bytesSent", "bitrateSent"),
            new Transform("candidate-pair", "bytesReceived", "bitrateReceived"),
    };

    public boolean match(@NonNull JsonObject toFilter, @NonNull JsonObject previous) {
        String type = getAsValue(toFilter,"type");
        String type_previous = getAsValue(previous, "type");

        //special candidate-pair case
        if (null == type) type = "";
        // Candidate pairs match on type alone and ignore id, so any two candidate-pair objects
        // pair up.
        if ("candidate-pair".equalsIgnoreCase(type) && type.equalsIgnoreCase(type_previous)) {
            return true;
        }

        String id = getAsValue(toFilter,"id");
        String id_previous = getAsValue(previous,"id");

        if (null == id) id = "";

        // A missing current id becomes "", which never equals a null previous id. So objects
        // without ids never match unless both are candidate pairs.
        if (!id.equalsIgnoreCase(id_previous)) return false;

        return type.equalsIgnoreCase(type_previous);
    }

    private String type(@NonNull JsonObject object) {
        return object.has("type") ? object.get("type").getAsString() : "";
    }

    public JsonObject filter(@NonNull JsonObject toFilter, @Nullable JsonObject fromPrevious, double dt_milliseconds) {
        // With no previous snapshot the object is returned untouched.
        if (null == fromPrevious) return toFilter;

        for (Transform use : transforms) {
            if (use.valid(toFilter)) {
                TeleLog.d("TICK", "TICK: current " + toFilter.toString());
                TeleLog.d("TICK", "TICK: previous " + fromPrevious.toString());

                double current = use.parseRaw(toFilter);
                double previous = use.parseRaw(fromPrevious);

                //calculate before convert to bitrate type
                double bitrate = Math.abs(current - previous) * 8.0 * 1000.0 / (dt_milliseconds * 1024.0);
                // Rounds to two decimals, so 12.3456 becomes 12.35.
                bitrate = Math.round(bitrate * 100.0) * 1.0/100.0;
                toFilter.addProperty(use.to, bitrate);
            }
        }
        return toFilter;
    }

    @Nullable
    private String getAsValue(@Nullable JsonObject object, @NonNull final String key) {
        return Opt.of(object).then(new Opt.ThenAction<JsonObject, String>() {
            @Override
            public String call(JsonObject next) {
                return null != next && next.has(key) ? next.get(key).getAsString() : null;
            }
        }).orNull();
    }

    private static final class Transform {
        public String type;
        public String from;
        public String to;

        public Transform(String type, String from, String to) {
            this.type = type;
            this.from = from;
            this.to = to;
        }

        public boolean valid(@Nullable JsonObject object) {
            if (null == object) return false;

            final String type = Opt.of(object.has("type") ? object.get("type").getAsString() : "").or("");
            return type.equalsIgnoreCase(this.type);
        }

        public double parseRaw(@Nullable JsonObject object) {
            if (valid(object)) {
                double value = 0;
                try {
                    // A missing counter reads as 0. A value that cannot be read as a number is
                    // logged and also gives 0.
                    value = object.has(from) ? object.get(from).getAsDouble() : 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return value;
            }
            return -1;
        }
    }
}
