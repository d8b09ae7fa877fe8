/*
 * Carries one DefaultMeeting as a SuccessEvent. The meeting starts null until setMeeting is
 * called.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.impl.DefaultMeeting;

public class GetMeetingAddParticipantEvent extends SuccessEvent {

    private DefaultMeeting meeting;

    public DefaultMeeting getMeeting() {
        return meeting;
    }

    public void setMeeting(DefaultMeeting meeting) {
        this.meeting = meeting;
    }
}
