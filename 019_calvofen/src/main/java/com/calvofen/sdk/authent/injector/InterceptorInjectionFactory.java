/*
 * Process-wide registry of OkHttp interceptors, reached through the single static instance.
 */
package com.calvofen.sdk.authent.injector;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Interceptor;

public final class InterceptorInjectionFactory {

    public static final InterceptorInjectionFactory instance = new InterceptorInjectionFactory();

    /**
     * Static but assigned in the private constructor, which runs once, when instance is
     * initialised.
     */
    private static CopyOnWriteArrayList<Interceptor> interceptors;

    private InterceptorInjectionFactory() {
        interceptors = new CopyOnWriteArrayList<>();
    }

    @NonNull
    public ArrayList<Interceptor> interceptors() {
        // Returns a copy, so callers can change the list without affecting the registry; register
        // may run concurrently because the backing list is copy-on-write.
        return new ArrayList<>(interceptors);
    }

    public void register(@NonNull Interceptor interceptor) {
        interceptors.add(interceptor);
    }
}
