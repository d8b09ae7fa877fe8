package com.calvofen.sdk.events;

import androidx.annotation.Nullable;

/**
 * An event that reports a completed operation or a state change, with an optional message.
 */
public abstract class SuccessEvent extends BaseEvent {

    protected SuccessEvent() {
        super();
    }

    protected SuccessEvent(@Nullable String message) {
        super(message);
    }
}
