package com.calvofen.sdk.push.center.management;

import androidx.annotation.NonNull;

/**
 * Posted when a push cancels the invitation to a conference.
 */
public class PushConferenceDestroyed {
    @NonNull
    public final String conferenceId;

    public PushConferenceDestroyed(@NonNull String conferenceId) {
        this.conferenceId = conferenceId;
    }
}
