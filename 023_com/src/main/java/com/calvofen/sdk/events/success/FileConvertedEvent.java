package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.json.FileConverted;

public class FileConvertedEvent extends SuccessEvent {

    private FileConverted event;

    /**
     * The message goes to the SuccessEvent constructor. The payload is stored as given and can be
     * replaced with setEvent.
     */
    public FileConvertedEvent(String message, FileConverted event) {
        super(message);
        this.event = event;
    }

    public FileConverted getEvent() {
        return event;
    }

    public void setEvent(FileConverted event) {
        this.event = event;
    }


}
