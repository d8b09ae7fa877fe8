package com.calvofen.sdk.authent.models;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of the user update: the user tokens reissued with the new information. A token the
 * backend leaves out stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserTokenUpdatedResponse {
    @JsonProperty("userToken")
    @Nullable
    public String userToken;

    @JsonProperty("jwtUserToken")
    @Nullable
    public String jwtUserToken;
}
