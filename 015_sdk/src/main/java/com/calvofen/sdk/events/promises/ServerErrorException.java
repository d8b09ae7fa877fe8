/*
 * Bundles a parsed server error message, its origin and the HttpException behind it into one
 * checked exception whose fields are final and public.
 */
package com.calvofen.sdk.events.promises;

import androidx.annotation.NonNull;

import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.models.v2.ServerErrorMessage;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;

public class ServerErrorException extends java.lang.Exception {

    @NonNull
    public final ServerErrorMessage error;
    @NonNull
    public final ServerErrorOrigin origin;
    @NonNull
    public final HttpException httpException;

    public ServerErrorException(@NonNull ServerErrorMessage error, @NonNull ServerErrorOrigin origin, @NonNull HttpException httpException) {
        // Passing httpException to super makes it the cause, so getCause() returns the same object
        // as the field, and the message defaults to its toString().
        super(httpException);
        this.error = error;
        this.origin = origin;
        this.httpException = httpException;
    }
}
