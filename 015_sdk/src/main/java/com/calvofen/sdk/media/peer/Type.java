package com.calvofen.sdk.media.peer;

import androidx.annotation.Nullable;

/**
 * Kind of a pending peer operation: waiting for a local offer, a local answer, or the end of the
 * ICE candidate gathering.
 */
public enum Type {
    OFFER(0, "offer"),
    ANSWER(1, "answer"),
    CANDIDATES(2, "candidates");

    private final int value;
    private final String name;

    Type(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int value() {
        return value;
    }

    /**
     * The type of a session description type string ("offer", "answer"), ignoring case; null for
     * any other string.
     */
    @Nullable
    public static Type fromString(@Nullable String type) {
        if (null == type) return null;
        for (Type value : values()) {
            if (value.name.equalsIgnoreCase(type)) return value;
        }
        return null;
    }
}
