/*
 * Event carrying one received InvitationBundle. The no-argument constructor leaves the public
 * invitation field for the caller to assign.
 */
package com.calvofen.sdk.push.center.subscription.event;

import androidx.annotation.NonNull;

import com.calvofen.sdk.push.center.invitation.InvitationBundle;

public class InvitationReceivedNotificationEvent implements BaseNotificationEvent {
    @NonNull
    public InvitationBundle invitation;

    public InvitationReceivedNotificationEvent() {
    }

    public InvitationReceivedNotificationEvent(@NonNull InvitationBundle invitation) {
        this.invitation = invitation;
    }
}
