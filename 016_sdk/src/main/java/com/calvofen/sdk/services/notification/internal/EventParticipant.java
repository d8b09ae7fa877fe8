/*
 * Holds one participant as sent in websocket notifications, filled by Jackson with unknown JSON
 * keys ignored.
 */
package com.calvofen.sdk.services.notification.internal;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventParticipant {
    @JsonProperty("userId")
    @Nullable
    public String userId;

    @Nullable
    public String externalId;

    @Nullable
    public String externalName;

    /**
     * Read from the JSON key externalPhotoUrl, while externalId, externalName and status use their
     * field names as keys.
     */
    @Nullable
    @JsonProperty("externalPhotoUrl")
    public String externalAvatarUrl;

    @Nullable
    public String status;
}
