/*
 * Event type that carries only a message, which is handed to the SuccessEvent constructor.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;

public class AnswerConferenceError extends SuccessEvent {
    public AnswerConferenceError(String message) {
        super(message);
    }
}
