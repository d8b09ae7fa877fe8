package com.calvofen.sdk.events.restapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.models.v1.SdkParticipant;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the conference status request. The v3 subclass turns the participants into
 * Participant objects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConferenceStatusResult {
    public String conferenceId;
    public String conferenceAlias;
    public boolean isLive;
    public long startTimestamp;
    public String type;
    public List<SdkParticipant> participants;

    /**
     * The participants as the backend listed them; never null.
     */
    @JsonIgnore
    @NonNull
    public List<?> getConferenceUsers() {
        return null != participants ? participants : new ArrayList<>();
    }

    @Nullable
    public String getType() {
        return type;
    }
}
