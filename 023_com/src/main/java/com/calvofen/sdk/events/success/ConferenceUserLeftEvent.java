/*
 * Carries the ConferenceUser who left as a SuccessEvent. The constructor sets no message.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.v1.ConferenceUser;

public class ConferenceUserLeftEvent extends SuccessEvent {

    private ConferenceUser user;

    /**
     * SuccessEvent's no-argument constructor runs implicitly, so the message is whatever that
     * constructor leaves.
     */
    public ConferenceUserLeftEvent(ConferenceUser user) {
        this.user = user;
    }

    public ConferenceUser getUser() {
        return user;
    }

    public void setUser(ConferenceUser user) {
        this.user = user;
    }
}
