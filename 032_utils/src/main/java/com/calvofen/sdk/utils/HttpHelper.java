package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.models.v2.ServerErrorMessage;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;

import okhttp3.ResponseBody;
import okio.BufferedSource;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs Retrofit calls for the SDK. An answer outside 2xx is a failure: it reaches the callback as
 * an HttpException holding the response, and manageThrowableOrServerError turns it into a
 * ServerErrorException with the backend's error message and the operation that failed.
 */
public final class HttpHelper {

    private static final ObjectMapper objectMapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private HttpHelper() {

    }

    /**
     * On success throwable is null; on an HTTP failure response is the answer and object null; on
     * a transport failure both are null.
     */
    public interface HttpCallback<T> {
        void onResult(@Nullable Response<T> response, @Nullable T object, @Nullable Throwable throwable);
    }

    /**
     * A successful answer: its body, which may be null (e.g. 204), and the response.
     */
    public static class HttpAnswer<T> {
        @Nullable
        public final T object;

        @NonNull
        public final Response<T> response;

        public HttpAnswer(@Nullable T object, @NonNull Response<T> response) {
            this.object = object;
            this.response = response;
        }
    }

    public static <T> void enqueue(@NonNull Call<T> call, @NonNull HttpCallback<T> callback) {
        call.enqueue(new retrofit2.Callback<T>() {
            @Override
            public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
                if (response.isSuccessful()) {
                    callback.onResult(response, response.body(), null);
                } else {
                    callback.onResult(response, null, new ServerHttpException(response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                callback.onResult(null, null, t);
            }
        });
    }

    /**
     * Resolves with the answer of a 2xx response; rejects with what manageThrowableOrServerError
     * makes of the failure, attributed to the origin.
     */
    @NonNull
    public static <T> Promise<HttpAnswer<T>> promise(@NonNull Call<T> call, @NonNull ServerErrorOrigin origin) {
        return new Promise<>((PromiseSolver<HttpAnswer<T>>) solver -> enqueue(call, (response, object, throwable) -> {
            if (null != throwable || null == response) {
                solver.reject(manageThrowableOrServerError(throwable, origin));
            } else {
                solver.resolve(new HttpAnswer<>(object, response));
            }
        }));
    }

    /**
     * An HTTP failure becomes a ServerErrorException for the origin, with the error message the
     * backend sent (or an empty one, code -1, when its body is not one); any other throwable is
     * returned as it is.
     */
    @NonNull
    public static Throwable manageThrowableOrServerError(@Nullable Throwable throwable, @NonNull ServerErrorOrigin origin) {
        if (null == throwable) return new IllegalStateException("No answer for " + origin);
        if (!(throwable instanceof HttpException)) return throwable;

        ServerErrorMessage message = null;
        if (throwable instanceof ServerHttpException) message = ((ServerHttpException) throwable).message;
        if (null == message) message = new ServerErrorMessage();

        return new ServerErrorException(message, origin, (HttpException) throwable);
    }

    /**
     * Keeps the backend's error message, read when the answer arrives. The error body is read
     * without being consumed, so it can still be dumped.
     */
    private static class ServerHttpException extends HttpException {
        @Nullable
        final ServerErrorMessage message;

        ServerHttpException(@NonNull Response<?> response) {
            super(response);
            this.message = readMessage(response.errorBody());
        }

        @Nullable
        private static ServerErrorMessage readMessage(@Nullable ResponseBody body) {
            if (null == body) return null;
            try {
                BufferedSource source = body.source();
                source.request(Long.MAX_VALUE);
                String content = source.getBuffer().clone().readUtf8();
                return objectMapper.readValue(content, ServerErrorMessage.class);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
