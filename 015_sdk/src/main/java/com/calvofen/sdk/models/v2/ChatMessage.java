package com.calvofen.sdk.models.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.services.chat.InternalChatMessage;

/**
 * A chat message of a conference: its text and when it was written (ms since epoch).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatMessage {
    @Nullable
    public String content;

    public long timestamp;

    /**
     * Jackson needs this no-argument constructor to deserialize.
     */
    public ChatMessage() {
    }

    public ChatMessage(@NonNull String content) {
        this.content = content;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * The message carried by a received chat command; empty when it carried none.
     */
    public ChatMessage(@NonNull InternalChatMessage internal) {
        if (null != internal.message) {
            this.content = internal.message.content;
            this.timestamp = internal.message.timestamp;
        }
    }
}
