/*
 * Computes bitrate fields for WebRTC stats entries by comparing a byte counter in the current
 * sample with the same counter in a previous sample. match decides whether two entries describe
 * the same stat, and filter writes a rounded rate for every Transform whose type fits the current
 * entry; filter itself only checks that a previous entry exists, so callers run match first.
 */
package com.calvofen.sdk.telemetry;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.calvofen.sdk.telemetry.utils.TeleLog;
import com.calvofen.sdk.utils.Opt;

public class BitrateFilter
{
    /**
     * Each entry maps a stats type and a byte-counter key to the key that receives the rate;
     * candidate-pair has two entries, so both directions are filled.
     */
    private Transform[] transforms = {
            new Transform("inbound-rtp", "bytesReceived", "bitrateReceived"),
            new Transform("outbound-rtp", "bytesSent", "bitrateSent"),
            new Transform("candidate-pair", "bytesSent", "bitrateSent"),
            new Transform("candidate-pair", "bytesReceived", "bitrateReceived"),
    };

    public BitrateFilter() {
    }

    /*
    candidate-pair entries match on type alone, other entries need the same id and type
     */
    public boolean match(@NonNull JsonObject toFilter, @NonNull JsonObject previous) {
        String type = getAsValue(toFilter, "type");
        String type_previous = getAsValue(previous, "type");

        if (null == type) type = "";
        // A null or different previous type fails here, since equalsIgnoreCase(null) is false.
        if ("candidate-pair".equalsIgnoreCase(type) && type.equalsIgnoreCase(type_previous)) {
            return true;
        }

        String id = getAsValue(toFilter, "id");
        String id_previous = getAsValue(previous, "id");

        if (null == id) id = "";
        // An id missing from previous never matches, even when the current id is also missing.
        if (!id.equalsIgnoreCase(id_previous)) {
            return false;
        }
        return type.equalsIgnoreCase(type_previous);
    }

    private String type(@NonNull JsonObject object) {
        String type = Opt.of(object.has("type") ? object.get("type").getAsString() : "").or("");
        return type;
    }

    public JsonObject filter(@NonNull JsonObject toFilter, @Nullable JsonObject fromPrevious, double dt_milliseconds) {

        if (null == fromPrevious) {
            return toFilter;
        }

        for (Transform use : transforms) {
            if (use.valid(toFilter)) {
                TeleLog.d("TICK", "TICK: current " + toFilter.toString());
                TeleLog.d("TICK", "TICK: previous " + fromPrevious.toString());

                double current = use.parseRaw(toFilter);
                double previous = use.parseRaw(fromPrevious);

                // Bytes become kilobits per second with 1024 as divisor: 128000 more bytes over
                // 1000 ms gives 128000*8*1000/(1000*1024) = 1000. A current counter below the
                // previous one still gives a positive rate.
                double bitrate = Math.abs(current - previous) * 8 * 1000 / (dt_milliseconds * 1024);

                //round with 2 digit
                bitrate = Math.round(bitrate * 100) * 1.0 / 100;
                // The rounding turns 12.3456 into 1235/100 = 12.35; the rate is written into
                // toFilter itself, so the caller's object is changed and returned.
                toFilter.addProperty(use.to, bitrate);
            }
        }

        return toFilter;
    }

    @Nullable
    private String getAsValue(@Nullable JsonObject object,
                                     @NonNull String key) {
        return Opt.of(object).then(c -> c.has(key) ? c.get(key).getAsString() : null).orNull();
    }

    private static final class Transform {
        public Transform(String type, String from, String to) {
            this.type = type;
            this.from = from;
            this.to = to;
        }

        public String type;
        public String from;
        public String to;

        public boolean valid(@Nullable JsonObject raw) {
            if (null == raw) return false;

            String type = Opt.of(raw.has("type") ? raw.get("type").getAsString() : "").or("");
            return type.equalsIgnoreCase(this.type);
        }

        public double parseRaw(@Nullable JsonObject raw) {
            // An entry of another type gives -1, and a missing or unreadable counter gives 0.
            if (!valid(raw)) return -1;
            double value = 0;

            try {
                value = null != raw && raw.has(from) ? raw.get(from).getAsDouble() : 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;
        }
    }
}
