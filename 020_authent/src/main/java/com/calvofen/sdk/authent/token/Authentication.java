package com.calvofen.sdk.authent.token;

import androidx.annotation.NonNull;

import com.calvofen.sdk.utils.Base64;

import java.nio.charset.StandardCharsets;

public final class Authentication {

    private Authentication() {

    }

    /**
     * The value of an HTTP basic Authorization header: "Basic " and the base64 of "key:secret".
     */
    @NonNull
    public static String basicAuthHeaderValue(@NonNull String key, @NonNull String secret) {
        byte[] credentials = (key + ":" + secret).getBytes(StandardCharsets.UTF_8);
        return "Basic " + Base64.encode(credentials, Base64.NO_WRAP);
    }
}
