/*
 * Carries an updated ConferenceUser as a SuccessEvent. The constructor sets no message.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.v1.ConferenceUser;

public class ConferenceUserUpdateEvent extends SuccessEvent {
    private ConferenceUser user;

    /**
     * SuccessEvent's no-argument constructor runs implicitly before the user is stored.
     */
    public ConferenceUserUpdateEvent(ConferenceUser user) {
        this.user = user;
    }

    public ConferenceUser getUser() {
        return user;
    }

    public void setUser(ConferenceUser user) {
        this.user = user;
    }
}
