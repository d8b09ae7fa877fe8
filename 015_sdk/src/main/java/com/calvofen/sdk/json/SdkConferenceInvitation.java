package com.calvofen.sdk.json;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Invitation body of the older format: participant ids and/or external ids to invite.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SdkConferenceInvitation {
    @Nullable
    public List<String> participants;

    @Nullable
    public List<String> externalIds;

    public SdkConferenceInvitation(@Nullable List<String> participants, @Nullable List<String> externalIds) {
        this.participants = participants;
        this.externalIds = externalIds;
    }
}
