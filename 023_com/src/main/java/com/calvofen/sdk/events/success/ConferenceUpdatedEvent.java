/*
 * Carries a message and a ConferenceUpdated payload as a SuccessEvent. ConferenceUpdated has no
 * import, so it resolves from this same package.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;

public class ConferenceUpdatedEvent extends SuccessEvent {

    private ConferenceUpdated event;

    public ConferenceUpdatedEvent(String message, ConferenceUpdated event) {
        super(message);
        // The payload is stored as given and can be replaced with setEvent.
        this.event = event;
    }

    public ConferenceUpdated getEvent() {
        return event;
    }

    public void setEvent(ConferenceUpdated event) {
        this.event = event;
    }
}
