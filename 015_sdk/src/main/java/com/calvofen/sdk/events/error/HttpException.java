package com.calvofen.sdk.events.error;

import androidx.annotation.Nullable;

import com.calvofen.sdk.logger.CalvofenLogger;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Failed HTTP exchange (REST call or socket upgrade). The response is null when none came back,
 * the code is then 0.
 */
public class HttpException extends Exception {

    private static final CalvofenLogger Logger = new CalvofenLogger(HttpException.class.getSimpleName());

    @Nullable
    private final Response response;

    private final int code;

    public HttpException(@Nullable Response response) {
        super(null != response ? "HTTP " + response.code() + " " + response.message() : "No response");
        this.response = response;
        this.code = null != response ? response.code() : 0;
    }

    public HttpException(@Nullable retrofit2.Response<?> response) {
        this(null != response ? response.raw() : null);
    }

    /**
     * Builds the exception to hand to listeners for the given (possibly missing) response.
     */
    public static HttpException throwResponse(@Nullable Response response) {
        return new HttpException(response);
    }

    /**
     * Logs the code, message and error body of a failed REST answer; does nothing without one.
     */
    public static void dumpErrorResponse(@Nullable retrofit2.Response<?> response) {
        if (null == response) return;

        String body = null;
        ResponseBody errorBody = response.errorBody();
        try {
            if (null != errorBody) body = errorBody.string();
        } catch (Exception e) {
            body = e.getMessage();
        }
        Logger.d("dumpErrorResponse: code := " + response.code() + " message := " + response.message() + " body := " + body);
    }

    @Nullable
    public Response getResponse() {
        return response;
    }

    public int getCode() {
        return code;
    }
}
