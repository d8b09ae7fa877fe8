/*
 * Carries a list of DefaultMeetingEvent entries and the id of the meeting they belong to, as a
 * SuccessEvent. Both start null and are filled only through the setters.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.impl.DefaultMeetingEvent;

import java.util.List;

public class DispatchMeetingEventsEvent extends SuccessEvent {
    private List<DefaultMeetingEvent> events;

    /**
     * This id is independent of the list. Nothing checks that the events belong to it.
     */
    private String meetingId;

    public List<DefaultMeetingEvent> getEvents() {
        return events;
    }

    public void setEvents(List<DefaultMeetingEvent> events) {
        this.events = events;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getMeetingId() {
        return meetingId;
    }
}
