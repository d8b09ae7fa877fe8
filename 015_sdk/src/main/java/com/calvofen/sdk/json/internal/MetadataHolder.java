package com.calvofen.sdk.json.internal;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * Free key/value metadata given by the application when it creates a conference; sent as the
 * "metadata" of the create request.
 */
public class MetadataHolder {

    @NonNull
    private final HashMap<String, Object> values;

    public MetadataHolder() {
        this.values = new HashMap<>();
    }

    public MetadataHolder(@NonNull HashMap<String, Object> values) {
        this.values = values;
    }

    @NonNull
    public MetadataHolder putValue(@NonNull String key, Object value) {
        values.put(key, value);
        return this;
    }

    /**
     * Returns the holder's own map, not a copy.
     */
    @NonNull
    public HashMap<String, Object> build() {
        return values;
    }
}
