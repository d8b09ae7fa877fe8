/*
 * Receives a token request's result: ok with the token string, or error with the cause.
 */
package com.calvofen.sdk.authent.token;

import android.support.annotation.NonNull;

public interface TokenCallback {
  void ok(@NonNull String callable);
  void error(@NonNull Throwable error);
}
