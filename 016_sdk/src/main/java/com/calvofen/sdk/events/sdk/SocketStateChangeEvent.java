package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

/**
 * @see com.calvofen.sdk.events.SuccessEvent
 * post a state change of the CalvofenSDK socket
 */
@Annotate
@FromSDK
public class SocketStateChangeEvent extends SuccessEvent {
    /**
     * The message is passed straight to SuccessEvent.
     */
    public SocketStateChangeEvent(String message) {
        super(message);
    }
}
