/*
 * Wraps a raw token string and splits it on dots. When there are exactly three segments, it
 * decodes the middle one into a claims body.
 */
package com.calvofen.sdk.authent.token;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AccessToken
{
    @Nullable
    private AccessTokenBody body;

    @NonNull
    private String[] elements;

    @NonNull
    private String accessToken;

    private AccessToken()
    {

    }

    public AccessToken(@NonNull String accessToken) {
        this();
        this.accessToken = accessToken;
        this.elements = accessToken.split("\\.");
        // With any other segment count, such as two, body stays null and getBody returns null.
        if (this.elements.length == 3) this.body = AccessTokenFactory.bodyFromBase64(this.elements[1]);
    }

    @Nullable
    public AccessTokenBody getBody() {
        return body;
    }

    @NonNull
    public String getTokenString() {
        return accessToken;
    }
}
