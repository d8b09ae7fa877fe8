package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user as the invitation messages list their guests.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfile {
    public String userId;
    public String externalId;
    public String name;
    public String avatarUrl;
}
