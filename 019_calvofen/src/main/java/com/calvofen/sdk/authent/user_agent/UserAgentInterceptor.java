/*
 * Rewrites each outgoing OkHttp request through UserAgentHelper so that it carries the SDK
 * User-Agent built from the version name given at construction.
 */
package com.calvofen.sdk.authent.user_agent;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {
    @NonNull
    private String versionName = "invalid";

    private UserAgentInterceptor() {}

    public UserAgentInterceptor(@NonNull String versionName) {
        this();
        this.versionName = versionName;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        // Requests are immutable, so a builder copy is changed and rebuilt before the request is
        // passed down the chain.
        Request.Builder builder = request.newBuilder();
        UserAgentHelper.setUserAgent(builder, versionName);
        return chain.proceed(builder.build());
    }
}
