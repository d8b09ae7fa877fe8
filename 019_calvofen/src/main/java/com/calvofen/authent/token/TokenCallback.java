/*
 * Reports the outcome of a token request through ok or error.
 */
package com.calvofen.authent.token;

import android.support.annotation.NonNull;

public interface TokenCallback {
    void ok(@NonNull final String accessToken);

    void error(@NonNull final Throwable error);
}
