/*
 * Jackson model of an error payload returned by the backend, mapped from the snake_case fields
 * error_reason, error_code and error_description; unknown fields are ignored.
 */
package com.calvofen.sdk.authent.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BackendError {

    /**
     * Known backend error codes compared against errorCode; of these, only the invalid-token code
     * is read here, by isUserAuthenticationIssue.
     */
    public static final int CODE_ILLEGAL_ARGUMENT = 90;
    public static final int CODE_PARTICIPANT_INFO_TOO_LARGE = 1001;
    public static final int CODE_CONFERENCE_NOT_FOUND = 100;
    public static final int CODE_USER_SESSION_INVALID_TOKEN = 89;
    public static final int CODE_HLS_NOT_STARTED = 311;
    public static final int CODE_HLS_STARTED = 312;

    @JsonProperty("error_reason")
    public String errorReason;

    /**
     * Stays 0 when the payload has no error_code; HttpHelper sets -1 when the payload cannot be
     * read.
     */
    @JsonProperty("error_code")
    public int errorCode;

    @JsonProperty("error_description")
    public String errorDescription;

    public BackendError() {
    }

    @Override
    public String toString() {
        return "ServerErrorMessage{" +
                "errorReason='" + errorReason + '\'' +
                ", errorCode=" + errorCode +
                ", errorDescription='" + errorDescription + '\'' +
                '}';
    }

    public boolean isUserAuthenticationIssue() {
        return CODE_USER_SESSION_INVALID_TOKEN == errorCode;
    }
}
