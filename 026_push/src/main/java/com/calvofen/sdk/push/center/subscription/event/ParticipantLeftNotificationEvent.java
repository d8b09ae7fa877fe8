/*
 * Immutable notification event for a participant leaving a conference. It holds the conference's
 * id and alias together with the leaving participant's notification data, and all three fields are
 * set once by the constructor.
 */
package com.calvofen.sdk.push.center.subscription.event;

import androidx.annotation.NonNull;

import com.calvofen.sdk.models.ParticipantNotification;

public class ParticipantLeftNotificationEvent implements BaseNotificationEvent {
    @NonNull
    public final String conferenceId;
    @NonNull
    public final String conferenceAlias;
    @NonNull
    public final ParticipantNotification participant;

    public ParticipantLeftNotificationEvent(@NonNull String conferenceId, @NonNull String conferenceAlias,
                                 @NonNull ParticipantNotification participant) {
        this.conferenceId = conferenceId;
        this.conferenceAlias = conferenceAlias;
        this.participant = participant;
    }
}
