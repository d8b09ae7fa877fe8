package com.calvofen.sdk.events.promises;

/**
 * The operation needs a Dolby Voice conference.
 */
public class NotInDolbyVoiceConferenceException extends Exception {
    public NotInDolbyVoiceConferenceException() {
        super("Not in a Dolby Voice conference");
    }
}
