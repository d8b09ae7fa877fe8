/*
 * Carries a message and a ContactAdded payload as a SuccessEvent. The payload can be read or
 * replaced after construction.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.json.ContactAdded;

public class ContactAddedEvent extends SuccessEvent {

    /**
     * The fully qualified name resolves to the same imported ContactAdded type.
     */
    private com.calvofen.sdk.json.ContactAdded event;

    public ContactAddedEvent(String message, ContactAdded event) {
        // The message is set through setMessage after SuccessEvent's no-argument constructor.
        setMessage(message);
        this.event = event;
    }

    public com.calvofen.sdk.json.ContactAdded getEvent() {
        return event;
    }

    public void setEvent(ContactAdded event) {
        this.event = event;
    }
}
