/*
 * Pairs a final key and URL for a presented video with a public, mutable state that starts out
 * null.
 */
package com.calvofen.sdk.core.services.videopresentation;

import android.support.annotation.NonNull;

import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.NoDocumentation;

@Annotate
public class VideoPresentationInformation {
    /**
     * Fills the final fields with empty strings, so they are never null here.
     */
    @NoDocumentation
    private VideoPresentationInformation() {
        key = "";
        url = "";
    }

    @NoDocumentation
    public VideoPresentationInformation(@NonNull String key, @NonNull String url) {
        super();
        this.key = key;
        this.url = url;
    }

    public PresentationState state;
    public final String key;
    public final String url;
}
