/*
 * Maps an EventNames.USER_LOG_OUT message carrying only the logged-out user's id; extra keys are
 * skipped.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * The user of this session was logged out.
 */
@JsonTypeName(EventNames.USER_LOG_OUT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLogoutEvent extends Event {
    public String userId;

    @Override
    public String getType() {
        return EventNames.USER_LOG_OUT;
    }
}
