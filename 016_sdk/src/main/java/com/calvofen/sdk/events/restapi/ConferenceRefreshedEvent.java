/*
 * Carries a user id and that user's participant data as an event; both fields are final, so each
 * is assigned once at construction.
 */
package com.calvofen.sdk.events.restapi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromRestAPI;

@Annotate
@FromRestAPI
public class ConferenceRefreshedEvent {

    /**
     * May be null, per the constructor, so check it before use.
     */
    public final Participant user;
    public final String userId;

    public ConferenceRefreshedEvent(@NonNull String userId, @Nullable final Participant user) {
        this.user = user;
        this.userId = userId;
    }

}
