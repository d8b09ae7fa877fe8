package com.calvofen.sdk.events.promises;

/**
 * The operation needs a conference that is not joined.
 */
public class NotInConferenceException extends Exception {
    public NotInConferenceException() {
        super("Not in a conference");
    }
}
