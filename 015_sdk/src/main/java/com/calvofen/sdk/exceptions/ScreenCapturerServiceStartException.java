package com.calvofen.sdk.exceptions;

/**
 * The screen capture service could not be started (no activity to start it from).
 */
public class ScreenCapturerServiceStartException extends Exception {
    public ScreenCapturerServiceStartException() {
        super("The screen capturer service could not be started");
    }
}
