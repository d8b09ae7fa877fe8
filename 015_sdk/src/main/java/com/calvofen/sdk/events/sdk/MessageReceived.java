package com.calvofen.sdk.events.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.InterfaceEvent;

/**
 * A message sent to the current conference. userId is the sender, message the raw text.
 */
public class MessageReceived implements InterfaceEvent {
    @Nullable
    public final String userId;

    @Nullable
    public final String conferenceId;

    @Nullable
    public final String message;

    public MessageReceived(@Nullable String userId, @Nullable String conferenceId, @Nullable String message) {
        this.userId = userId;
        this.conferenceId = conferenceId;
        this.message = message;
    }

    @NonNull
    @Override
    public String getType() {
        return "MessageReceived";
    }
}
