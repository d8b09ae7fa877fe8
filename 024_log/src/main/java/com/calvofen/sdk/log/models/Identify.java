/*
 * Request body for the identify call: the session id plus a flag set by the caller.
 */
package com.calvofen.sdk.log.models;

import androidx.annotation.NonNull;

public class Identify {
    public Identify(@NonNull String sessionId, boolean madeFromSdk) {
        this.sessionId = sessionId;
        this.madeFromSdk = madeFromSdk;
    }

    @NonNull
    public String sessionId;

    public boolean madeFromSdk;
}
