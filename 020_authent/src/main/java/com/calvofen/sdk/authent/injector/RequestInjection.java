/*
 * Hook letting implementers alter an OkHttp request builder.
 */
package com.calvofen.sdk.authent.injector;

import androidx.annotation.NonNull;

import okhttp3.Request;

public interface RequestInjection {
    void onRequest(@NonNull Request.Builder builder);
}
