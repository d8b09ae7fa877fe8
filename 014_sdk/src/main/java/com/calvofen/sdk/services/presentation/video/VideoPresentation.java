/*
 * Holds the state of one shared video presentation: its key, URL, playback state, last seek time,
 * conference and participant.
 */
package com.calvofen.sdk.services.presentation.video;

import androidx.annotation.NonNull;

import com.calvofen.sdk.services.presentation.PresentationState;

public class VideoPresentation {

    public final String key;
    public String url = "";
    public PresentationState state;
    public long lastSeekTimestamp;
    public String conferenceId;
    private String participantId;

    /**
     * Leaves key empty and url at its "" initializer.
     */
    private VideoPresentation() {
        key = "";
    }

    public VideoPresentation(@NonNull String key, @NonNull String url) {
        this.key = key;
        this.url = url;
    }

    /**
     * Builds the copy through the public constructor and then assigns each remaining field,
     * without calling Object.clone, so Cloneable is not needed; state is shared by reference.
     */
    @Override
    public VideoPresentation clone() {
        VideoPresentation information = new VideoPresentation(key, url);
        information.state = state;
        information.lastSeekTimestamp = lastSeekTimestamp;
        information.conferenceId = conferenceId;
        information.participantId = participantId;
        return information;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }
}
