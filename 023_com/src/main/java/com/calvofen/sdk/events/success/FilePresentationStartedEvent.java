package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.json.FilePresentationStarted;

public class FilePresentationStartedEvent extends SuccessEvent {

    private FilePresentationStarted event;

    /**
     * The message goes to the SuccessEvent constructor. The payload is stored as given and can be
     * replaced with setEvent.
     */
    public FilePresentationStartedEvent(String message, FilePresentationStarted event) {
        super(message);
        this.event = event;
    }

    public FilePresentationStarted getEvent() {
        return event;
    }

    public void setEvent(FilePresentationStarted event) {
        this.event = event;
    }
}
