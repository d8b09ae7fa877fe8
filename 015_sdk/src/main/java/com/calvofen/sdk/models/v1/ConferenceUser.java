/*
 * Carries a participant entry of a socket message as raw strings and turns it into SDK types on
 * demand: the status string into a ConferenceParticipantStatus, and the name, external id and
 * avatar into a ParticipantInfo.
 */
package com.calvofen.sdk.models.v1;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.json.ParticipantInfo;

/**
 * A participant as socket messages list it (quality updates, conference updates).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConferenceUser {
    private String userId;
    /**
     * The raw status name as sent. Read it through getConferenceStatus to get the enum.
     */
    private String status;
    private String quality;
    private String name;
    private String externalId;
    private String avatarUrl;

    public String getUserId() {
        return userId;
    }

    public String getStatus() {
        return status;
    }

    public String getQuality() {
        return quality;
    }

    /**
     * JsonIgnore keeps this derived value out of the JSON. A missing or unknown status gives
     * UNKNOWN, and "on_air" gives ON_AIR.
     */
    @JsonIgnore
    @NonNull
    public ConferenceParticipantStatus getConferenceStatus() {
        return ConferenceParticipantStatus.fromString(status);
    }

    @JsonIgnore
    @NonNull
    public ParticipantInfo getParticipantInfo() {
        // Builds a new ParticipantInfo on each call, with null wherever a field was absent.
        return new ParticipantInfo(name, externalId, avatarUrl);
    }
}
