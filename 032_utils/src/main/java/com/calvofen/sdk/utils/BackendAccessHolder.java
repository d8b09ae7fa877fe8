package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.authent.token.RefreshTokenCallback;

/**
 * The credentials the SDK was initialized with: either a consumer key and secret, or an access
 * token with the callback that refreshes it. The fields of the other pair stay null.
 */
public class BackendAccessHolder {
    @Nullable
    public final String consumerKey;
    @Nullable
    public final String consumerSecret;
    @Nullable
    public final String tokenAccess;
    @Nullable
    public final RefreshTokenCallback tokenRefresh;

    public BackendAccessHolder(@NonNull String consumerKey, @NonNull String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.tokenAccess = null;
        this.tokenRefresh = null;
    }

    public BackendAccessHolder(@Nullable String tokenAccess, @NonNull RefreshTokenCallback tokenRefresh) {
        this.consumerKey = null;
        this.consumerSecret = null;
        this.tokenAccess = tokenAccess;
        this.tokenRefresh = tokenRefresh;
    }
}
