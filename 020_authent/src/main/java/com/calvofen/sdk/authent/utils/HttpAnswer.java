/*
 * Immutable pair of a call's deserialized body and its Retrofit response, resolved by
 * HttpHelper.promise when the call succeeds.
 */
package com.calvofen.sdk.authent.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import retrofit2.Response;

public class HttpAnswer<T> {

    @Nullable
    public final T object;

    @NonNull
    public final Response<T> response;


    public HttpAnswer(@Nullable T object, @NonNull Response<T> response) {
        this.object = object;
        this.response = response;
    }
}
