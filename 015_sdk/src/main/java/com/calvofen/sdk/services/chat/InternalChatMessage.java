package com.calvofen.sdk.services.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ChatMessage;

/**
 * Wire form of a chat message, sent as a conference command: its type, the sender's id and the
 * message itself. Incoming commands are mapped back to it; one with other fields is no chat message
 * and fails to map.
 */
public class InternalChatMessage {

    @JsonProperty("type")
    public String type;

    /**
     * Null when the sender was not known.
     */
    @Nullable
    @JsonProperty("ownerId")
    public String ownerId;

    @JsonProperty("message")
    public ChatMessage message;

    public InternalChatMessage() {
    }

    public InternalChatMessage(@NonNull String type, @Nullable Participant owner, @NonNull ChatMessage message) {
        this.type = type;
        this.ownerId = null != owner ? owner.getId() : null;
        this.message = message;
    }

    @JsonAnySetter
    void refuse(@NonNull String name, @Nullable Object value) {
        throw new IllegalArgumentException("not a chat message field: " + name);
    }
}
