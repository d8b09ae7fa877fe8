package com.calvofen.sdk.events.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.InterfaceEvent;

/**
 * A message sent to a conference other than the current one (or while in none). userId is the sender, message the raw text.
 */
public class MessageReceivedInWrongConference implements InterfaceEvent {
    @Nullable
    public final String userId;

    @Nullable
    public final String conferenceId;

    @Nullable
    public final String message;

    public MessageReceivedInWrongConference(@Nullable String userId, @Nullable String conferenceId, @Nullable String message) {
        this.userId = userId;
        this.conferenceId = conferenceId;
        this.message = message;
    }

    @NonNull
    @Override
    public String getType() {
        return "MessageReceivedInWrongConference";
    }
}
