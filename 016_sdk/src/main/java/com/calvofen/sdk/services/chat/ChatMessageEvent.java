/*
 * Holds a chat message and the user it belongs to. The message is marked non-null and the user may
 * be null; both fields are public and can be reassigned.
 */
package com.calvofen.sdk.services.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.models.User;
import com.calvofen.sdk.models.v2.ChatMessage;
import com.calvofen.sdk.utils.Annotate;

@Annotate
public class ChatMessageEvent{

    @Nullable
    public User user;

    @NonNull
    public ChatMessage message;

    public ChatMessageEvent(@Nullable final User user, @NonNull final ChatMessage message) {
        this.user = user;
        this.message = message;
    }
}
