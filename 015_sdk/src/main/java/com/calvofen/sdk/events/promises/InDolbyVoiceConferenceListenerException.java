package com.calvofen.sdk.events.promises;

/**
 * The operation is not allowed to a listener of a Dolby Voice conference.
 */
public class InDolbyVoiceConferenceListenerException extends Exception {
    public InDolbyVoiceConferenceListenerException() {
        super("Not allowed to a listener of a Dolby Voice conference");
    }
}
