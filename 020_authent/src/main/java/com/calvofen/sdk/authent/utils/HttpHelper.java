/*
 * Turns Retrofit calls into promises. promise enqueues the call asynchronously through enqueue,
 * whose callback maps each outcome to a response, body and exception triple: a 2xx response gives
 * its body, a non-2xx response gives a BackendErrorException parsed from the error body, and a
 * transport failure gives the throwable with no response. promise then rejects when an exception
 * is present and otherwise resolves with an HttpAnswer.
 */
package com.calvofen.sdk.authent.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.models.BackendError;
import com.calvofen.sdk.authent.models.BackendErrorException;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HttpHelper {

    private interface HttpCallback<T> {
        void onResult(@Nullable Response<T> response, @Nullable T object, @Nullable Throwable exception);
    }

    /**
     * Shared Jackson mapper, used only to parse error bodies into BackendError.
     */
    private static final ObjectMapper objectMapper  = new ObjectMapper();

    @NonNull
    public <T> Promise<HttpAnswer<T>> promise(final Call<T> call) {
        return new Promise<HttpAnswer<T>>((solver) -> {
            enqueue(call, (response, object, exception) -> {
                if (null != exception) Promise.reject(solver, exception);
                else solver.resolve(new HttpAnswer<>(object, response));
            });
        });
    }

    /**
     * Reads the error body as JSON; any IOException, including Jackson parse failures, yields a
     * placeholder error with code -1, so an unreadable error body still produces a
     * BackendErrorException.
     */
    private <T> BackendErrorException transformToBackendErrorException(@NonNull Response<T> response) {
        // try-with-resources closes the error body once it has been read.
        try (ResponseBody body = response.errorBody()) {
            BackendError error = objectMapper.readValue(body.string(), BackendError.class);
            return new BackendErrorException(error, response);
        } catch (IOException exception) {
            BackendError toReturn = new BackendError();
            toReturn.errorCode = -1;
            toReturn.errorReason = "Unknown";
            toReturn.errorDescription = "unknown";

            return new BackendErrorException(toReturn, response);
        }
    }

    private <T> void enqueue(final Call<T> call, @NonNull final HttpCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
                if (response.isSuccessful()) {
                    callback.onResult(response, response.body(), null);
                } else {
                    callback.onResult(response, null, transformToBackendErrorException(response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                callback.onResult(null, null, t);
            }
        });
    }
}
