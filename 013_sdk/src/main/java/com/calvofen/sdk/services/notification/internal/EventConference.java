/*
 * Jackson-mapped conference reference that carries the id and alias read from the "confId" and
 * "confAlias" JSON keys, ignoring any unknown keys.
 */
package com.calvofen.sdk.services.notification.internal;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventConference {
    @JsonProperty("confId")
    @NonNull
    public String conferenceId;

    @JsonProperty("confAlias")
    @NonNull
    public String conferenceAlias;

}
