package com.calvofen.sdk.services.authenticate;

/**
 * WebSocketState plus RECONNECTING, the state between a lost socket and the next attempt.
 */
public enum WebSocketExpandedState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    CLOSING,
    CLOSED
}
