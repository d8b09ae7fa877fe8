/*
 * Holds one participant entry as read by Jackson from a notification payload, ignoring unknown
 * properties, and turns it into a ParticipantNotification with each missing string replaced by an
 * empty one.
 */
package com.calvofen.sdk.services.notification.internal;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.ParticipantNotification;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.utils.Opt;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventParticipant {

    @JsonProperty("userId")
    public @Nullable String id;

    public @Nullable String externalId;
    public @Nullable String externalName;

    @JsonProperty("externalPhotoUrl")
    public @Nullable String externalAvatarUrl;

    @JsonProperty("participantStatus")
    public @Nullable String status;

    public EventParticipant() {
    }

    /**
     * Each string goes through Opt, so a null field yields "", while status is handed to
     * ConferenceParticipantStatus.fromString exactly as it was read, null included.
     */
    public ParticipantNotification toNotification() {
        return new ParticipantNotification(
                Opt.of(id).or("")
                , new ParticipantInfo(
                Opt.of(externalName).or("")
                , Opt.of(externalId).or("")
                , Opt.of(externalAvatarUrl).or("")
        )
                , ConferenceParticipantStatus.fromString(status)
        );
    }
}
