package com.calvofen.sdk.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What a participant shows of itself: name, the id the application gives it and an avatar URL.
 * Any of them may be null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParticipantInfo {
    @Nullable
    private String name;

    @Nullable
    private String externalId;

    @Nullable
    private String avatarUrl;

    /**
     * Jackson needs this no-argument constructor to deserialize.
     */
    public ParticipantInfo() {
    }

    public ParticipantInfo(@Nullable String name, @Nullable String externalId, @Nullable String avatarUrl) {
        this.name = name;
        this.externalId = externalId;
        this.avatarUrl = avatarUrl;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getExternalId() {
        return externalId;
    }

    @Nullable
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @NonNull
    public ParticipantInfo setName(@Nullable String name) {
        this.name = name;
        return this;
    }

    @NonNull
    public ParticipantInfo setAvatarUrl(@Nullable String avatarUrl) {
        this.avatarUrl = avatarUrl;
        return this;
    }

    @Override
    public String toString() {
        return "ParticipantInfo{name='" + name + "', externalId='" + externalId + "', avatarUrl='" + avatarUrl + "'}";
    }
}
