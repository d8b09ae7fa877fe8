package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

/**
 * @see com.calvofen.sdk.events.SuccessEvent
 * post a successful connect to the CalvofenSDK socket
 */
@Annotate
@FromSDK
public class SocketConnectEvent extends SuccessEvent {

    public SocketConnectEvent(String message) {
        super(message);
    }

    /**
     * Implicitly calls SuccessEvent's no-argument constructor, so no message is supplied.
     */
    public SocketConnectEvent() { }
}
