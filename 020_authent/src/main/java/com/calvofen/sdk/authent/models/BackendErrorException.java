/*
 * IOException carrying the parsed BackendError and the Retrofit response that produced it, so
 * promise rejections expose both; the message is the error reason.
 */
package com.calvofen.sdk.authent.models;

import androidx.annotation.NonNull;

import java.io.IOException;

import retrofit2.Response;

public class BackendErrorException extends IOException {

    @NonNull
    final public BackendError backendError;

    @NonNull
    public final Response<?> response;

    public <T> BackendErrorException(@NonNull BackendError backendError, @NonNull Response<T> response) {
        super(backendError.errorReason);
        this.backendError = backendError;
        this.response = response;
    }
}
