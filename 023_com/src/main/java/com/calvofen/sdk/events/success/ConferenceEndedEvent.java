/*
 * Carries a message and a ConferenceEnded payload as a SuccessEvent. The payload can be replaced
 * through setEvent.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.json.ConferenceEnded;

public class ConferenceEndedEvent extends SuccessEvent {

    /**
     * The fully qualified name resolves to the same imported ConferenceEnded type that the
     * constructor and setter use.
     */
    private com.calvofen.sdk.json.ConferenceEnded event;

    public ConferenceEndedEvent(String message, ConferenceEnded event) {
        super(message);
        this.event = event;
    }

    public com.calvofen.sdk.json.ConferenceEnded getEvent() {
        return event;
    }

    public void setEvent(ConferenceEnded event) {
        this.event = event;
    }
}
