/*
 * Holds the state of one file presentation: the conference it runs in, its page count, its
 * position and state, and the presenter's id behind accessors.
 */
package com.calvofen.sdk.services.presentation.file;

import androidx.annotation.NonNull;

import com.calvofen.sdk.services.presentation.PresentationState;

/**
 * A converted file presented in a conference, page after page. key is the file id.
 */
public class FilePresentation {

    public final String key;
    public String conferenceId;
    public int imageCount;
    public int position;
    public PresentationState state;
    private String participantId;

    public FilePresentation(@NonNull String key) {
        this.key = key;
    }

    /**
     * A field-by-field copy is enough because every field is a String, int or enum, so later
     * changes to either object do not reach the other.
     */
    @Override
    public FilePresentation clone() {
        FilePresentation information = new FilePresentation(key);
        information.conferenceId = conferenceId;
        information.imageCount = imageCount;
        information.position = position;
        information.state = state;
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
