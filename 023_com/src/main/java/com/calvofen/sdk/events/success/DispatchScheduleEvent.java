/*
 * Plain holder for a list of DefaultScheduleMeeting, outside the SuccessEvent hierarchy. The list
 * stays null until setMeetings is called.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.models.impl.DefaultScheduleMeeting;

import java.util.List;

public class DispatchScheduleEvent {

    /**
     * Package-private, so classes in this package can also reach the list directly.
     */
    List<DefaultScheduleMeeting> meetings;

    public List<DefaultScheduleMeeting> getMeetings() {
        return meetings;
    }

    public void setMeetings(List<DefaultScheduleMeeting> meetings) {
        this.meetings = meetings;
    }
}
