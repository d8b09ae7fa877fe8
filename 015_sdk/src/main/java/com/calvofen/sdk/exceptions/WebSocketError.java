package com.calvofen.sdk.exceptions;

/**
 * The comms socket was lost during a conference.
 */
public class WebSocketError extends Exception {
    public WebSocketError(String message) {
        super(message);
    }
}
