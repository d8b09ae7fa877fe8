package com.calvofen.sdk.push.center.subscription.register;

import androidx.annotation.NonNull;

/**
 * Asks for the ActiveParticipants notifications of the conference with this alias.
 */
public class SubscribeActiveParticipants extends BaseSubscription {
    @NonNull
    public final String conferenceAlias;

    public SubscribeActiveParticipants(@NonNull String conferenceAlias) {
        super("ActiveParticipants");
        this.conferenceAlias = conferenceAlias;
    }
}
