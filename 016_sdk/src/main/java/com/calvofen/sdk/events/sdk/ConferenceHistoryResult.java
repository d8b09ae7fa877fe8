package com.calvofen.sdk.events.sdk;

import android.support.annotation.NonNull;

import com.calvofen.sdk.models.v1.HistoryConference;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.NoDocumentation;

import java.util.List;

/**
 * This class represents the result object of the conference history function call.
 */
@Annotate
public class ConferenceHistoryResult {

    /**
     * The list of each items returned from conference history
     */
    @NonNull
    public List<HistoryConference> items;

    @NoDocumentation
    public ConferenceHistoryResult(List<HistoryConference> response) {
        this.items = response;
    }

    @NoDocumentation
    public ConferenceHistoryResult() {}
}
