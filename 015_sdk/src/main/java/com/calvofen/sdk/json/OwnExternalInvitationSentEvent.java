/*
 * Maps an EventNames.OWN_EXTERNAL_INVITATION message: the conference and the external ids this
 * user invited.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

/**
 * Invitations sent by this user to external ids.
 */
@JsonTypeName(EventNames.OWN_EXTERNAL_INVITATION)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OwnExternalInvitationSentEvent extends Event {
    public String conferenceId;
    /**
     * Null when the key is absent.
     */
    public List<String> externalIds;

    @Override
    public String getType() {
        return EventNames.OWN_EXTERNAL_INVITATION;
    }
}
