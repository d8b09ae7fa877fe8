package com.calvofen.sdk.models.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Kind of a conference as the backend names it in conference information.
 */
public enum ConferenceType {
    SDK_CONF("sdk"),
    REPLAY("replay"),
    DEMO("demo");

    @NonNull
    public final String id;

    ConferenceType(@NonNull String id) {
        this.id = id;
    }

    /**
     * Matches the id or the constant name, ignoring case; anything else is an SDK conference.
     */
    @NonNull
    public static ConferenceType fromId(@Nullable String id) {
        if (null != id) {
            for (ConferenceType type : values()) {
                if (type.id.equalsIgnoreCase(id) || type.name().equalsIgnoreCase(id)) return type;
            }
        }
        return SDK_CONF;
    }
}
