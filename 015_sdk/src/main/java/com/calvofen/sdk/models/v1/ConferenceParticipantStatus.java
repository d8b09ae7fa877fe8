package com.calvofen.sdk.models.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Status of a participant in a conference, as the backend names it.
 */
public enum ConferenceParticipantStatus {
    UNKNOWN,
    RESERVED,
    INACTIVE,
    DECLINE,
    CONNECTING,
    ON_AIR,
    LEFT,
    KICKED,
    ERROR;

    /**
     * Case-insensitive lookup of a status name; null or an unknown name gives UNKNOWN.
     */
    @NonNull
    public static ConferenceParticipantStatus fromString(@Nullable String status) {
        if (null == status) return UNKNOWN;
        for (ConferenceParticipantStatus value : values()) {
            if (value.name().equalsIgnoreCase(status)) return value;
        }
        return UNKNOWN;
    }
}
