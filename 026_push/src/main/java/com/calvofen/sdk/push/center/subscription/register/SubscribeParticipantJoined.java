package com.calvofen.sdk.push.center.subscription.register;

import androidx.annotation.NonNull;

/**
 * Asks for the ParticipantJoined notifications of the conference with this alias.
 */
public class SubscribeParticipantJoined extends BaseSubscription {
    @NonNull
    public final String conferenceAlias;

    public SubscribeParticipantJoined(@NonNull String conferenceAlias) {
        super("ParticipantJoined");
        this.conferenceAlias = conferenceAlias;
    }
}
