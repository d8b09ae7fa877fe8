/*
 * Holds the conference identity nested in websocket notification payloads, filled by Jackson from
 * the JSON keys confId and confAlias.
 */
package com.calvofen.sdk.services.notification.internal;

import android.support.annotation.NonNull;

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
