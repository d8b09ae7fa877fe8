package com.calvofen.sdk.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.InterfaceEvent;

/**
 * Root of the events the SDK builds itself (as opposed to the socket messages of json.Event); the
 * dispatcher posts them like decoded messages. The type is the simple class name.
 */
public abstract class BaseEvent implements InterfaceEvent {

    @Nullable
    private final String message;

    protected BaseEvent() {
        this(null);
    }

    protected BaseEvent(@Nullable String message) {
        this.message = message;
    }

    /**
     * The text given at construction, null when none was.
     */
    @Nullable
    public String message() {
        return message;
    }

    @NonNull
    @Override
    public String getType() {
        return getClass().getSimpleName();
    }
}
