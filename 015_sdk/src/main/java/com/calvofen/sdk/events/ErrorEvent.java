package com.calvofen.sdk.events;

import androidx.annotation.Nullable;

/**
 * An event that reports a failure; the message describes it.
 */
public abstract class ErrorEvent extends BaseEvent {

    protected ErrorEvent(@Nullable String message) {
        super(message);
    }
}
