package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;

/**
 * Carries only a message, set through setMessage rather than the superclass constructor.
 */
public class AnswerConferenceError extends SuccessEvent {
    public AnswerConferenceError(String message) {
        setMessage(message);
    }
}
