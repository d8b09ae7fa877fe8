/*
 * Holds a participant's display name, external id and avatar URL, each of which may be null, and
 * is read from JSON with unknown fields ignored. Name and avatar can be changed through chained
 * setters, while the external id is only given at construction. Equality and hashing cover all
 * three fields.
 */
package com.calvofen.sdk.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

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
     * Empty constructor lets Jackson create the instance before filling its properties.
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

    /**
     * Setters return this so calls can be chained. They change the hash, so don't mutate an
     * instance while it sits in a hash-based collection.
     */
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

    /**
     * Equal by content: the session reopens with an equal info without logging in again.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclasses and rejects null.
        if (!(o instanceof ParticipantInfo)) return false;
        ParticipantInfo other = (ParticipantInfo) o;
        return Objects.equals(name, other.name)
                && Objects.equals(externalId, other.externalId)
                && Objects.equals(avatarUrl, other.avatarUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal infos hash alike; Objects.hash
        // accepts the nulls.
        return Objects.hash(name, externalId, avatarUrl);
    }

    @Override
    public String toString() {
        return "ParticipantInfo{name='" + name + "', externalId='" + externalId + "', avatarUrl='" + avatarUrl + "'}";
    }
}
