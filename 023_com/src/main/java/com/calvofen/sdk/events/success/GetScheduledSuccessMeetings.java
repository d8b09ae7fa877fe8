/*
 * Carries scheduled meetings as a SuccessEvent. The list is mapped by Jackson from the
 * scheduledConferences JSON property.
 */
package com.calvofen.sdk.events.success;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.impl.DefaultScheduleMeeting;

import java.util.List;

/**
 * JSON properties with no matching member are ignored when Jackson reads this type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetScheduledSuccessMeetings extends SuccessEvent {

    /**
     * The JSON name differs from the field name, so Jackson looks for scheduledConferences, not
     * meetings. The field is public.
     */
    @JsonProperty("scheduledConferences")
    public List<DefaultScheduleMeeting> meetings;

    public List<DefaultScheduleMeeting> getMeetings() {
        return meetings;
    }

    public void setMeetings(List<DefaultScheduleMeeting> meetings) {
        this.meetings = meetings;
    }
}
