package com.calvofen.sdk.events.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;

/**
 * Posted on each state change of a conference. Before the conference exists (creation) only its
 * alias is known; error is set when the change comes from a failure.
 */
public class ConferenceStatusUpdatedEvent {
    @Nullable
    public final Conference conference;

    @Nullable
    public final String conferenceAlias;

    @NonNull
    public final ConferenceStatus state;

    @Nullable
    public final Throwable error;

    public ConferenceStatusUpdatedEvent(@Nullable Conference conference, @NonNull ConferenceStatus state) {
        this(conference, state, null);
    }

    public ConferenceStatusUpdatedEvent(@Nullable Conference conference, @NonNull ConferenceStatus state, @Nullable Throwable error) {
        this.conference = conference;
        this.conferenceAlias = null != conference ? conference.getAlias() : null;
        this.state = state;
        this.error = error;
    }

    public ConferenceStatusUpdatedEvent(@Nullable String conferenceAlias, @NonNull ConferenceStatus state) {
        this.conference = null;
        this.conferenceAlias = conferenceAlias;
        this.state = state;
        this.error = null;
    }
}
