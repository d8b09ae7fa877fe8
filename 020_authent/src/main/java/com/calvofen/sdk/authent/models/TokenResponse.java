/*
 * Holds the token endpoint's JSON reply for Jackson, reading access_token and expires_in and
 * skipping any other fields.
 */
package com.calvofen.sdk.authent.models;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenResponse
{
    @JsonProperty("access_token")
    @Nullable
    public String access_token;

    /**
     * Stays 0 when the reply has no expires_in.
     */
    @JsonProperty("expires_in")
    public int expires_in = 0;

    public TokenResponse(@Nullable String access_token)
    {
        this();
        this.access_token = access_token;
    }

    public TokenResponse()
    {

    }

    @Override
    public String toString()
    {
        // Prints only the token, not expires_in.
        return "{access_token := " + access_token + "}";
    }
}
