package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.json.FilePresentationUpdated;

public class FilePresentationUpdatedEvent extends SuccessEvent {

    private FilePresentationUpdated event;

    /**
     * The message goes to the SuccessEvent constructor. The payload is stored as given and can be
     * replaced with setEvent.
     */
    public FilePresentationUpdatedEvent(String message, FilePresentationUpdated event) {
        super(message);
        this.event = event;
    }

    public FilePresentationUpdated getEvent() {
        return event;
    }

    public void setEvent(FilePresentationUpdated event) {
        this.event = event;
    }
}
