/*
 * Reports whether a file deletion succeeded, as a SuccessEvent. The error text, when given, is
 * passed up as the message.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;

public class DeleteFileAnswerEvent extends SuccessEvent {

    private boolean success;

    /**
     * Defaults to failure, so an event built without arguments reports isSuccess as false.
     */
    public DeleteFileAnswerEvent() {
        success = false;
    }

    public DeleteFileAnswerEvent(boolean isSucessful) {
        success = isSucessful;
    }

    public DeleteFileAnswerEvent(boolean isSucessful, String error) {
        // The error text becomes the SuccessEvent message, while the success flag is stored
        // separately. The two can disagree, for example true with a non-null error.
        super(error);
        success = isSucessful;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
