/*
 * Logout call request body, holding only the session id.
 */
package com.calvofen.sdk.log.models;

import androidx.annotation.NonNull;

public class Logout {
    public Logout(@NonNull String sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    public String sessionId;
}
