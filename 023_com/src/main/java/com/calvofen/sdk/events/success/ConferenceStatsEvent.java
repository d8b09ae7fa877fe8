/*
 * Carries a message and a ConferenceStats payload as a SuccessEvent. The payload can be replaced
 * after construction.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.json.ConferenceStats;

public class ConferenceStatsEvent extends SuccessEvent {

    private ConferenceStats event;

    public ConferenceStatsEvent(String message, ConferenceStats event) {
        super(message);
        // The stats object is stored as given, so later changes to it show through getEvent.
        this.event = event;
    }

    public ConferenceStats getEvent() {
        return event;
    }

    public void setEvent(ConferenceStats event) {
        this.event = event;
    }
}
