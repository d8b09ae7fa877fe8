package com.calvofen.sdk.authent.models;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of the identify call: the participant's id and the tokens that authenticate them, and the
 * socket server assigned to them when the backend names one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserTokenResponse {
    @JsonProperty("id")
    @Nullable
    public String id;

    @JsonProperty("userToken")
    @Nullable
    public String userToken;

    @JsonProperty("jwtUserToken")
    @Nullable
    public String jwtUserToken;

    /**
     * Base URL of the socket server, without its suffix; null when the default one is used.
     */
    @JsonProperty("socketUrl")
    @Nullable
    public String socketUrl;

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public String getUserToken() {
        return userToken;
    }

    @Nullable
    public String getJwtUserToken() {
        return jwtUserToken;
    }

    @Override
    public String toString() {
        return "UserTokenResponse{id='" + id + "', socketUrl='" + socketUrl + "'}";
    }
}
