package com.calvofen.sdk.authent.token;

import androidx.annotation.NonNull;

/**
 * Supplied by the application to hand the SDK a new access token when it needs one.
 */
public interface RefreshTokenCallback {
    /**
     * @param is_expired true when the current token no longer works (the server refused it or its
     *                   lifetime is over), false when it is renewed ahead of its expiry
     * @param callback   receives the new access token, or the error
     */
    void onRequired(boolean is_expired, @NonNull TokenCallback callback);
}
