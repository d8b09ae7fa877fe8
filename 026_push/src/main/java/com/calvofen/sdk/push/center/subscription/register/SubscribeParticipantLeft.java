package com.calvofen.sdk.push.center.subscription.register;

import androidx.annotation.NonNull;

/**
 * Asks for the ParticipantLeft notifications of the conference with this alias.
 */
public class SubscribeParticipantLeft extends BaseSubscription {
    @NonNull
    public final String conferenceAlias;

    public SubscribeParticipantLeft(@NonNull String conferenceAlias) {
        super("ParticipantLeft");
        this.conferenceAlias = conferenceAlias;
    }
}
