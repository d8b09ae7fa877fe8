/*
 * Holds a video presentation's fixed key and URL plus a mutable state, which clone carries over to
 * the copy.
 */
package com.calvofen.sdk.core.services.videopresentation;

import android.support.annotation.NonNull;

import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.NoDocumentation;

/**
 * Internal VideoPresentation representation
 */
@Annotate
public class VideoPresentation {

    public final String key;

    public final String url;

    /**
     * Starts null and is the only field that can change after construction.
     */
    public PresentationState state;

    @NoDocumentation
    private VideoPresentation() {
        key = "";
        url = "";
    }

    @NoDocumentation
    public VideoPresentation(@NonNull String key, @NonNull String url) {
        this.key = key;
        this.url = url;
    }

    @Override
    @NoDocumentation
    public VideoPresentation clone() {
        VideoPresentation res = new VideoPresentation(key, url);
        // The copy gets the same state reference, not a new state object.
        res.state = state;

        return res;
    }
}
