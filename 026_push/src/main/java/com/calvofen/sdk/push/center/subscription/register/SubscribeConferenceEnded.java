package com.calvofen.sdk.push.center.subscription.register;

import androidx.annotation.NonNull;

/**
 * Asks for the ConferenceEnded notifications of the conference with this alias.
 */
public class SubscribeConferenceEnded extends BaseSubscription {
    @NonNull
    public final String conferenceAlias;

    public SubscribeConferenceEnded(@NonNull String conferenceAlias) {
        super("ConferenceEnded");
        this.conferenceAlias = conferenceAlias;
    }
}
