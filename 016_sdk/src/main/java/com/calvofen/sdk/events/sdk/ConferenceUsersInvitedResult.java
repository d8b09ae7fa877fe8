/*
 * Success event that holds the invited conference users as an Iterable, so any collection type can
 * be passed in.
 */
package com.calvofen.sdk.events.sdk;

import android.support.annotation.NonNull;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.v1.ConferenceUser;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

@Annotate
@FromSDK
public class ConferenceUsersInvitedResult extends SuccessEvent {

    public Iterable<ConferenceUser> conferenceUsers;

    /**
     * The reference is stored, not copied, so later changes to the passed collection show through
     * this event.
     */
    public ConferenceUsersInvitedResult(@NonNull Iterable<ConferenceUser> conferenceUsers) {
        this.conferenceUsers = conferenceUsers;
    }

}
