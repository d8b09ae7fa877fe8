/*
 * Reports a token request's outcome: either the token string or the failure.
 */
package com.calvofen.sdk.authent.token;

import androidx.annotation.NonNull;

public interface TokenCallback {
    void ok(@NonNull String accessToken);

    void error(@NonNull Throwable error);
}
