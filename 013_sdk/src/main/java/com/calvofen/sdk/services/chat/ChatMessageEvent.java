/*
 * Pairs a chat message with the participant who sent it, where known. The no-argument constructor
 * leaves both fields null until they are assigned.
 */
package com.calvofen.sdk.services.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ChatMessage;

public class ChatMessageEvent {

    @Nullable
    public Participant participant;

    @NonNull
    public ChatMessage message;

    public ChatMessageEvent() {
    }

    public ChatMessageEvent(@Nullable Participant participant, @NonNull ChatMessage message) {
        this.participant = participant;
        this.message = message;
    }
}
