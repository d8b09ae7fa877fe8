/*
 * Reports a refreshed conference participant, keyed by user id. It extends BaseEvent rather than
 * SuccessEvent, and both values are final once built.
 */
package com.calvofen.sdk.events.success;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.events.BaseEvent;
import com.calvofen.sdk.models.v1.ConferenceUser;

public class ConferenceRefreshedEvent extends BaseEvent {

    private final ConferenceUser user;
    private final String userId;

    /**
     * The user id is marked non-null, but the user may be null. So getUser can return null while
     * getUserId still names the participant.
     */
    public ConferenceRefreshedEvent(@NonNull String userId, @Nullable ConferenceUser user) {
        this.user = user;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public ConferenceUser getUser() {
        return user;
    }
}
