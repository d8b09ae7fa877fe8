/*
 * JSON model of a token endpoint reply that holds an access token and a refresh token, either of
 * which may be null.
 */
package com.calvofen.sdk.authent.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown response fields are skipped instead of causing deserialization to fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenResponse {
    @JsonProperty("access_token")
    public String access_token;
    @JsonProperty("refresh_token")
    public String refresh_token;

    public TokenResponse() {
    }

    public TokenResponse(String access_token, String refresh_token) {
        // Delegates to the empty constructor and then sets both fields, so a null argument leaves
        // that field null.
        this();

        this.access_token = access_token;
        this.refresh_token = refresh_token;
    }


    @Override
    public String toString() {
        // Concatenates both raw token values into the returned string.
        return "{" +
                "access_token := " + access_token +
                "refresh_token := " + refresh_token +
                "}";
    }

}
