package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

/**
 * @see com.calvofen.sdk.events.SuccessEvent
 * post a disconnection of the CalvofenSDK socket
 */
@Annotate
@FromSDK
public class SocketDisconnectEvent extends SuccessEvent {
    /**
     * The message is passed straight to SuccessEvent.
     */
    public SocketDisconnectEvent(String message) {
        super(message);
    }
}
