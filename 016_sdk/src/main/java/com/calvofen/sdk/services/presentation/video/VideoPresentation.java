/*
 * Carries a video presentation's key, URL and playback state as a mutable value; key is fixed at
 * construction, while url, state and lastSeekTimestamp can be reassigned.
 */
package com.calvofen.sdk.services.presentation.video;

import android.support.annotation.NonNull;

import com.calvofen.sdk.services.presentation.PresentationState;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.NoDocumentation;

/**
 * Video presentation information
 */
@Annotate
public class VideoPresentation
{
    /**
     * Identifier of the video
     */
    public final String key;

    /**
     * Url of the video
     */
    public String url;

    /**
     * state of the video being played
     *
     * @see PresentationState
     */
    public PresentationState state;

    public long lastSeekTimestamp;

    /**
     * Gives the final key a value even without arguments; state stays null and lastSeekTimestamp
     * zero.
     */
    @NoDocumentation
    private VideoPresentation()
    {
        key = "";
        url = "";
    }

    @NoDocumentation
    public VideoPresentation(@NonNull String key, @NonNull String url)
    {
        this.key = key;
        this.url = url;
    }

    @NoDocumentation
    @Override
    public VideoPresentation clone()
    {
        // Builds the copy through the public constructor and then copies state, so both objects
        // refer to the same key and url strings.
        VideoPresentation information = new VideoPresentation(key, url);
        information.state = state;
        return information;
    }
}
