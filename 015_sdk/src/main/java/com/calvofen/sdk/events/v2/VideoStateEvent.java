package com.calvofen.sdk.events.v2;

import androidx.annotation.NonNull;

import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.media.MediaState;

/**
 * The state of the local video of a conference changed.
 */
public class VideoStateEvent {
    @NonNull
    public final Conference conference;

    @NonNull
    public final MediaState mediaState;

    public VideoStateEvent(@NonNull Conference conference, @NonNull MediaState mediaState) {
        this.conference = conference;
        this.mediaState = mediaState;
    }
}
