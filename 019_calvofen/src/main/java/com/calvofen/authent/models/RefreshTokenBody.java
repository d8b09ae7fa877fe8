/*
 * Request body that carries the refresh token; the no-argument constructor leaves it null.
 */
package com.calvofen.authent.models;

import android.support.annotation.NonNull;

public class RefreshTokenBody {
    public String refresh_token;

    public RefreshTokenBody() {}

    public RefreshTokenBody(@NonNull String refresh_token) {
        this();
        this.refresh_token = refresh_token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }
}
