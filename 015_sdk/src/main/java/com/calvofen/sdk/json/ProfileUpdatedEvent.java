/*
 * Maps an EventNames.CONTACT_PROFILE_UPDATED message carrying a user's ids and new name and avatar
 * URL; unknown keys are ignored.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A user changed its name or avatar.
 */
@JsonTypeName(EventNames.CONTACT_PROFILE_UPDATED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileUpdatedEvent extends Event {
    public String userId;
    public String externalId;
    public String name;
    public String avatarUrl;

    @Override
    public String getType() {
        return EventNames.CONTACT_PROFILE_UPDATED;
    }
}
