/*
 * Holds one refresh token string, readable through the public refresh_token field or
 * getRefreshToken; the no-arg constructor leaves it null.
 */
package com.calvofen.sdk.core.network;

import android.support.annotation.NonNull;

public class RefreshTokenBody {
    public String refresh_token;

    public RefreshTokenBody() {
    }

    public RefreshTokenBody(@NonNull String refresh_token) {
        this();

        this.refresh_token = refresh_token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }
}
