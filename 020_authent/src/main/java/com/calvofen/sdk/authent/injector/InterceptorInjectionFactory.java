/*
 * Holds a process-wide list of OkHttp interceptors that clients copy when they are built. The list
 * is a static copy-on-write field, so one thread can register while another copies.
 */
package com.calvofen.sdk.authent.injector;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Interceptor;

public final class InterceptorInjectionFactory {
    public final static InterceptorInjectionFactory instance = new InterceptorInjectionFactory();

    private static CopyOnWriteArrayList<Interceptor> interceptors = new CopyOnWriteArrayList<>();

    private InterceptorInjectionFactory() {
        //do nothing
    }

    @NonNull
    public List<Interceptor> interceptors() {
        return new ArrayList<>(interceptors);
    }

    public void register(@NonNull Interceptor interceptor) {
        // Duplicates are kept: registering the same interceptor twice adds it twice.
        interceptors.add(interceptor);
    }
}
