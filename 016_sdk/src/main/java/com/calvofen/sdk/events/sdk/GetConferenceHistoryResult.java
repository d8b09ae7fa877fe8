/*
 * Result event that wraps a list of history conferences, stored as given and possibly null.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.models.v1.HistoryConference;
import com.calvofen.sdk.utils.Annotate;

import java.util.List;

@Annotate
public class GetConferenceHistoryResult {
    public List<HistoryConference> items;
    public GetConferenceHistoryResult(List<HistoryConference> response){
        this.items = response;
    }

}
