package com.calvofen.sdk.authent.token;

/**
 * Told when the access token has expired and no new one could be obtained.
 */
public interface TokenExpirationListener {
    void onTokenExpiration();
}
