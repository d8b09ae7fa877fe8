/*
 * Snapshot of a conference's active participants, carrying its id, alias, participant list and two
 * counts, all in final fields set once. The counts are stored as given and are not derived from
 * the list, so participantCount can differ from participants.size().
 */
package com.calvofen.sdk.push.center.subscription.event;

import androidx.annotation.NonNull;

import com.calvofen.sdk.models.ParticipantNotification;

import java.util.List;

public class ActiveParticipantsEvent implements BaseNotificationEvent {
    public final String conferenceId;
    public final String conferenceAlias;
    public final List<ParticipantNotification> participants;
    public final int participantCount;

    public final int viewerCount;

    public ActiveParticipantsEvent(@NonNull String conferenceId, @NonNull String conferenceAlias, @NonNull List<ParticipantNotification> participants, int participantCount, int viewers) {
        this.conferenceId = conferenceId;
        this.conferenceAlias = conferenceAlias;
        this.participants = participants;
        this.participantCount = participantCount;
        this.viewerCount = viewers;
    }
}
