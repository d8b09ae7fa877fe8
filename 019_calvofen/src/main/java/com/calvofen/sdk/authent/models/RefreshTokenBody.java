/*
 * Request body that carries one refresh token; the no-arg constructor leaves it null.
 */
package com.calvofen.sdk.authent.models;

import androidx.annotation.NonNull;

public class RefreshTokenBody {
  
  public String refresh_token;

  public RefreshTokenBody() {
    super();
  }
  
  public RefreshTokenBody(@NonNull String token) {
    this();
    refresh_token = token;
  }

  public String getRefreshToken() {
    return refresh_token;
  }
}
