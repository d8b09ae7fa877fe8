/*
 * Carries a list of DefaultInvitation entries as a SuccessEvent, stored as given at construction.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.impl.DefaultInvitation;

import java.util.List;

public class EntrantCallParticipantsEvent extends SuccessEvent {

    /**
     * The accessors call this list users, but its elements are DefaultInvitation objects. getUsers
     * and setUsers read and write this field.
     */
    private List<DefaultInvitation> invitations;

    public EntrantCallParticipantsEvent(List<DefaultInvitation> users) {
        invitations = users;
    }

    public List<DefaultInvitation> getUsers() {
        return invitations;
    }

    public void setUsers(List<DefaultInvitation> users) {
        this.invitations = users;
    }
}
