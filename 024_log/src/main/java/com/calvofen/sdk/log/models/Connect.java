/*
 * Request body for the connect call, carrying only the session id.
 */
package com.calvofen.sdk.log.models;

import androidx.annotation.NonNull;

public class Connect {
    public Connect(@NonNull String sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    public String sessionId;
}
