/*
 * Jackson-mapped participant entry shared by the conference socket events. toNotification turns it
 * into a ParticipantNotification and replaces each missing string with an empty string.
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
    @Nullable
    public String userId;

    /**
     * These fields have no JsonProperty, so Jackson binds them by field name, as the keys
     * "externalId", "externalName" and "status".
     */
    @Nullable
    public String externalId;

    @Nullable
    public String externalName;

    @JsonProperty("externalPhotoUrl")
    @Nullable
    public String externalAvatarUrl;

    @Nullable
    public String status;

    /**
     * Status goes to ConferenceParticipantStatus.fromString as it stands, even when null, while
     * the other fields fall back to empty strings.
     */
    public ParticipantNotification toNotification() {
        return new ParticipantNotification((String) Opt.of(userId).or(""),
                new ParticipantInfo(
                        (String) Opt.of(externalName).or(""),
                        (String) Opt.of(externalId).or(""),
                        (String) Opt.of(externalAvatarUrl).or("")
                ), ConferenceParticipantStatus.fromString(status));
    }
}
