/*
 * Holds an error body from the server, filled by Jackson from the error_reason, error_code and
 * error_description keys; unknown keys are ignored. The only constructor takes no arguments and
 * sets "", -1 and "", so any key missing from the JSON keeps that default.
 */
package com.calvofen.sdk.models.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerErrorMessage implements Serializable {
    @JsonProperty("error_reason")
    public final String errorReason;

    @JsonProperty("error_code")
    public final int errorCode;

    @JsonProperty("error_description")
    public final String errorDescription;

    public ServerErrorMessage() {
        errorReason = "";
        errorCode = -1;
        errorDescription = "";
    }

    @Override
    public String toString() {
        return "ServerErrorMessage{" +
                "errorReason='" + errorReason + '\'' +
                ", errorCode=" + errorCode +
                ", errorDescription='" + errorDescription + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerErrorMessage)) return false;

        ServerErrorMessage that = (ServerErrorMessage) o;

        // Two messages are equal only when all three fields match. hashCode below mixes the same
        // three fields, so equal messages always hash alike.
        if (!errorReason.equals(that.errorReason)) return false;
        if (errorCode != that.errorCode) return false;
        return errorDescription.equals(that.errorDescription);
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running value by 31 and adds the next field's hash. Fields are
        // taken in the same order equals compares them.
        int result = 1;
        result = 31 * result + errorReason.hashCode();
        result = 31 * result + errorCode;
        result = 31 * result + errorDescription.hashCode();
        return result;
    }
}
