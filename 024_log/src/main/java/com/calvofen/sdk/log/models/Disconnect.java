/*
 * Request body for the disconnect call, carrying only the session id.
 */
package com.calvofen.sdk.log.models;

import androidx.annotation.NonNull;

public class Disconnect {
    public Disconnect(@NonNull String sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    public String sessionId;
}
