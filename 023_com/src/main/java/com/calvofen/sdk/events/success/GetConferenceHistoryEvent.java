/*
 * Carries a list of HistoryConference items. It extends BaseEvent rather than SuccessEvent, and
 * the list can be replaced after construction.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.BaseEvent;
import com.calvofen.sdk.models.v1.HistoryConference;

import java.util.List;

public class GetConferenceHistoryEvent extends BaseEvent {

    private List<HistoryConference> items;

    /**
     * The response list is stored as given, not copied, so later changes to it show through
     * getItems.
     */
    public GetConferenceHistoryEvent(List<HistoryConference> response) {
        this.items = response;
    }

    public List<HistoryConference> getItems() {
        return items;
    }

    public void setItems(List<HistoryConference> items) {
        this.items = items;
    }
}
