/*
 * Carries the invited conference users as a SuccessEvent. It has no setter, so the Iterable
 * reference is fixed once constructed.
 */
package com.calvofen.sdk.events.success;

import android.support.annotation.NonNull;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.v1.ConferenceUser;

public class ConferenceUsersInvitedEvent extends SuccessEvent {

    private Iterable<ConferenceUser> conferenceUsers;

    public ConferenceUsersInvitedEvent(@NonNull Iterable<ConferenceUser> conferenceUsers) {
        // The Iterable is stored by reference, not copied, so changes the caller makes to a
        // mutable collection show through getConferenceUsers.
        this.conferenceUsers = conferenceUsers;
    }

    public Iterable<ConferenceUser> getConferenceUsers() {
        return conferenceUsers;
    }
}
