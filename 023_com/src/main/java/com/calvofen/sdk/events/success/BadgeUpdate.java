/*
 * Pairs a message with a BadgeUpdatedEvent payload as a SuccessEvent. The payload can be read or
 * replaced after construction.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.json.BadgeUpdatedEvent;

public class BadgeUpdate extends SuccessEvent {

    private BadgeUpdatedEvent event;

    public BadgeUpdate(String message, BadgeUpdatedEvent event) {
        // The message is applied through setMessage after SuccessEvent's no-argument constructor
        // has run, rather than being passed to a super constructor.
        setMessage(message);
        this.event = event;
    }

    public BadgeUpdatedEvent getEvent() {
        return event;
    }

    public void setEvent(BadgeUpdatedEvent event) {
        this.event = event;
    }
}
