/*
 * Plain holder for one DefaultMeeting, outside the SuccessEvent hierarchy.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.models.impl.DefaultMeeting;

public class GetMeetingByIdSuccessEvent {

    /**
     * Package-private and null until setMeeting is called.
     */
    DefaultMeeting meeting;

    public DefaultMeeting getMeeting() {
        return meeting;
    }

    public void setMeeting(DefaultMeeting meeting) {
        this.meeting = meeting;
    }
}
