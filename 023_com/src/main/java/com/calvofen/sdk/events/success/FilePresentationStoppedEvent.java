package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.json.FilePresentationStopped;

public class FilePresentationStoppedEvent extends SuccessEvent {

    private FilePresentationStopped event;

    /**
     * The message goes to the SuccessEvent constructor. The payload is stored as given and can be
     * replaced with setEvent.
     */
    public FilePresentationStoppedEvent(String message, FilePresentationStopped event) {
        super(message);
        this.event = event;
    }

    public FilePresentationStopped getEvent() {
        return event;
    }

    public void setEvent(FilePresentationStopped event) {
        this.event = event;
    }
}
