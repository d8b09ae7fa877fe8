package com.calvofen.sdk.events.sdk;

import androidx.annotation.NonNull;

import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;

/**
 * Posted by the comms socket on each expanded state change (RECONNECTING included).
 */
public class WebSocketExpandedStateChangeEvent {

    @NonNull
    public final WebSocketExpandedState state;

    public WebSocketExpandedStateChangeEvent(@NonNull WebSocketExpandedState state) {
        this.state = state;
    }
}
