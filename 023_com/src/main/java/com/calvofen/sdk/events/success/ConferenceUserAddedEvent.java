/*
 * Carries a message and a ConferenceUserAdded payload as a SuccessEvent. The payload can be read
 * or replaced after construction.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.json.ConferenceUserAdded;

public class ConferenceUserAddedEvent extends SuccessEvent {

    private ConferenceUserAdded event;

    public ConferenceUserAddedEvent(String message, ConferenceUserAdded event) {
        // The message is set through setMessage after SuccessEvent's no-argument constructor runs,
        // instead of through a super call.
        setMessage(message);
        this.event = event;
    }

    public ConferenceUserAdded getEvent() {
        return event;
    }

    public void setEvent(ConferenceUserAdded event) {
        this.event = event;
    }
}
