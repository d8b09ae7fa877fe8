/*
 * Rebuilds each outgoing request with a User-Agent carrying the version name given at
 * construction, then passes it on down the chain.
 */
package com.calvofen.authent.user_agent;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    /**
     * Stays "invalid" only if the private constructor runs alone; the public constructor
     * overwrites it right away.
     */
    @NonNull
    private String versionName = "invalid";

    private UserAgentInterceptor() {
    }

    public UserAgentInterceptor(@NonNull String versionName) {
        this();
        this.versionName = versionName;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder request = chain.request()
                .newBuilder();

        UserAgentHelper.setUserAgent(request,
                                     versionName
                                    );

        return chain.proceed(request.build());
    }
}
