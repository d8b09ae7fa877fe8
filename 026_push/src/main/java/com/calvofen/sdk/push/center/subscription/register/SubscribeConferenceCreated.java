package com.calvofen.sdk.push.center.subscription.register;

import androidx.annotation.NonNull;

/**
 * Asks for the ConferenceCreated notifications of the conference with this alias.
 */
public class SubscribeConferenceCreated extends BaseSubscription {
    @NonNull
    public final String conferenceAlias;

    public SubscribeConferenceCreated(@NonNull String conferenceAlias) {
        super("ConferenceCreated");
        this.conferenceAlias = conferenceAlias;
    }
}
