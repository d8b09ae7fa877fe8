/*
 * Carries a message and a ConferenceDestroyedPush payload as a SuccessEvent. The payload can be
 * swapped later through setPush.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.json.ConferenceDestroyedPush;

public class ConferenceDestroyedPushEvent extends SuccessEvent {

    private ConferenceDestroyedPush push;

    public ConferenceDestroyedPushEvent(String message, ConferenceDestroyedPush event) {
        super(message);
        // Storing through setPush means the constructor and later updates assign the field by the
        // same route.
        setPush(event);
    }

    public ConferenceDestroyedPush getPush() {
        return push;
    }

    public void setPush(ConferenceDestroyedPush push) {
        this.push = push;
    }
}
