package com.calvofen.sdk.services.authenticate;

/**
 * State of a socket as WebSocketProxy reports it to its listeners.
 */
public enum WebSocketState {
    CONNECTING,
    CONNECTED,
    CLOSING,
    CLOSED
}
