/*
 * Holds the access and refresh tokens of a token answer. Jackson maps the access_token and
 * refresh_token keys through @JsonProperty and ignores any other keys.
 */
package com.calvofen.authent.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenResponse {
    @JsonProperty("access_token")
    private String access_token;

    @JsonProperty("refresh_token")
    private String refresh_token;

    /**
     * No-argument constructor that Jackson can use before filling the fields.
     */
    public TokenResponse() {

    }

    public TokenResponse(String accessToken, String refreshToken) {
        this();
        this.access_token = accessToken;
        this.refresh_token = refreshToken;
    }

    public String getAccessToken() {
        return access_token;
    }

    public void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public void setRefreshToken(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    @Override
    public String toString() {
        // Prints both tokens in plain text with no separator: tokens "a" and null give
        // {access_token := arefresh_token := null}.
        return "{" +
                "access_token := " + access_token +
                "refresh_token := " + refresh_token +
                "}";
    }
}
