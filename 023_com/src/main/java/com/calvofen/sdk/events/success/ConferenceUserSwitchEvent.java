/*
 * Carries a message and a ConferenceUserSwitch payload as a SuccessEvent. The payload can be read
 * or replaced after construction.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.json.ConferenceUserSwitch;

public class ConferenceUserSwitchEvent extends SuccessEvent {

    /**
     * The fully qualified name resolves to the same imported ConferenceUserSwitch type.
     */
    private com.calvofen.sdk.json.ConferenceUserSwitch event;

    public ConferenceUserSwitchEvent(String message, ConferenceUserSwitch event) {
        // The message goes through setMessage after SuccessEvent's no-argument constructor runs.
        setMessage(message);
        this.event = event;
    }

    public com.calvofen.sdk.json.ConferenceUserSwitch getEvent() {
        return event;
    }

    public void setEvent(ConferenceUserSwitch event) {
        this.event = event;
    }
}
