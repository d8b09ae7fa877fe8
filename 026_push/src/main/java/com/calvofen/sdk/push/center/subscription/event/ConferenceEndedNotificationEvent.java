/*
 * Immutable notification event holding the id and alias of a conference reported as ended; both
 * fields are set once by the constructor.
 */
package com.calvofen.sdk.push.center.subscription.event;

import androidx.annotation.NonNull;

public class ConferenceEndedNotificationEvent implements BaseNotificationEvent {
    @NonNull
    public final String conferenceId;
    @NonNull
    public final String conferenceAlias;

    public ConferenceEndedNotificationEvent(@NonNull String conferenceId, @NonNull String conferenceAlias) {
        this.conferenceId = conferenceId;
        this.conferenceAlias = conferenceAlias;
    }
}
