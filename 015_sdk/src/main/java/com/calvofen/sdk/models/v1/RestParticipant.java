/*
 * Holds one participant entry of the join answer as Jackson reads it, ignoring unknown JSON
 * fields. getParticipantInfo regroups the display fields into a ParticipantInfo, and toString
 * prints the identifiers and status only.
 */
package com.calvofen.sdk.models.v1;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.json.ParticipantInfo;

/**
 * A participant as listed in the join answer: id, status name and what it shows of itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestParticipant {
    private String participantId;
    private String status;
    private String name;
    private String externalId;
    private String avatarUrl;

    public String getParticipantId() {
        return participantId;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * JsonIgnore keeps this getter out of serialization, so no participantInfo property is
     * written; each call builds a new ParticipantInfo from the current name, externalId and
     * avatarUrl, any of which may be null.
     */
    @JsonIgnore
    @NonNull
    public ParticipantInfo getParticipantInfo() {
        return new ParticipantInfo(name, externalId, avatarUrl);
    }

    @NonNull
    @Override
    public String toString() {
        return "RestParticipant{participantId='" + participantId + "', status='" + status + "', externalId='" + externalId + "'}";
    }
}
