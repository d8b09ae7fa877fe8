/*
 * Carries one DefaultMeeting as a SuccessEvent. The meeting can be replaced through setMeeting.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.impl.DefaultMeeting;

public class DispatchMeetingByIdEvent extends SuccessEvent {

    private DefaultMeeting meeting;

    /**
     * The meeting is stored by reference, and the message is left to SuccessEvent's no-argument
     * constructor.
     */
    public DispatchMeetingByIdEvent(DefaultMeeting meeting) {
        this.meeting = meeting;
    }

    public DefaultMeeting getMeeting() {
        return meeting;
    }

    public void setMeeting(DefaultMeeting meeting) {
        this.meeting = meeting;
    }
}
