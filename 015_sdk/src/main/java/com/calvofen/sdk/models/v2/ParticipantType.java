package com.calvofen.sdk.models.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Kind of a participant, from the "participantType" string of the socket messages. A mixer
 * carries the mixed media of the conference; a listener sends nothing.
 */
public enum ParticipantType {
    NONE("none", false, true),
    USER("user", false, true),
    LISTENER("listener", false, false),
    MIXER_MIX("mixer_mix", true, true);

    @NonNull
    public final String value;

    public final boolean isMixer;

    private final boolean canHaveAudio;

    ParticipantType(@NonNull String value, boolean isMixer, boolean canHaveAudio) {
        this.value = value;
        this.isMixer = isMixer;
        this.canHaveAudio = canHaveAudio;
    }

    public boolean canHaveAudio() {
        return canHaveAudio;
    }

    /**
     * Matches the wire value or the constant name, ignoring case; anything else gives NONE.
     */
    @NonNull
    public static ParticipantType from(@Nullable String type) {
        if (null == type) return NONE;
        for (ParticipantType value : values()) {
            if (value.value.equalsIgnoreCase(type) || value.name().equalsIgnoreCase(type)) return value;
        }
        return NONE;
    }
}
