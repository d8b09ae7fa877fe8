package com.calvofen.sdk.factories;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.logger.CalvofenLogger;

/**
 * JSON conversions of the socket messages. Every method returns null instead of throwing when the
 * text can't be read or written.
 */
public final class EventsFactory {

    private static final CalvofenLogger Logger = new CalvofenLogger(EventsFactory.class.getSimpleName());

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private EventsFactory() {
    }

    /**
     * Reads a message into the Event subclass registered for its "type"; null for a missing text,
     * an unknown type or a malformed message.
     */
    @Nullable
    public static Event decode(@Nullable String json) {
        return mapping(json, Event.class);
    }

    @Nullable
    public static <T> T mapping(@Nullable String json, Class<T> klass) {
        if (null == json) return null;
        try {
            return MAPPER.readValue(json, klass);
        } catch (Exception e) {
            Logger.d("mapping: can't read " + klass.getSimpleName() + " " + e.getMessage());
            return null;
        }
    }

    @Nullable
    public static String getJson(@Nullable Object object) {
        if (null == object) return null;
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            Logger.d("getJson: can't write " + object.getClass().getSimpleName() + " " + e.getMessage());
            return null;
        }
    }
}
