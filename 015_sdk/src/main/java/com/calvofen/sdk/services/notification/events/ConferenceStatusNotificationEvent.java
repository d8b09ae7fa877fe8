package com.calvofen.sdk.services.notification.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.models.ParticipantNotification;

import java.util.List;

/**
 * Public form of the socket's conference status notification: whether the conference is live,
 * since when, and who is in it.
 */
public class ConferenceStatusNotificationEvent {
    @Nullable
    public final String conferenceId;
    @Nullable
    public final String conferenceAlias;
    public final boolean isLive;
    public final long startTimestamp;
    @NonNull
    public final List<ParticipantNotification> participants;

    public ConferenceStatusNotificationEvent(@Nullable String conferenceId, @Nullable String conferenceAlias, boolean isLive, long startTimestamp, @NonNull List<ParticipantNotification> participants) {
        this.conferenceId = conferenceId;
        this.conferenceAlias = conferenceAlias;
        this.isLive = isLive;
        this.startTimestamp = startTimestamp;
        this.participants = participants;
    }
}
