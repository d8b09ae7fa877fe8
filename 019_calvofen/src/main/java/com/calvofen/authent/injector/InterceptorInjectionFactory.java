package com.calvofen.authent.injector;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Interceptor;

public final class InterceptorInjectionFactory {

    public final static InterceptorInjectionFactory instance = new InterceptorInjectionFactory();

    /**
     * Private constructor
     */
    private InterceptorInjectionFactory() {
    }

    /**
     * Static copy-on-write list, so register() and interceptors() can run on different threads
     * without ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<Interceptor> interceptors = new CopyOnWriteArrayList<>();


    @NonNull
    public ArrayList<Interceptor> interceptors() {
        // Returns a fresh copy, so callers can change the list without touching registrations.
        return new ArrayList<>(interceptors);
    }

    /**
     * Register an interceptor, added to the list returned by interceptors()
     *
     * @param interceptor the interceptor to add
     */
    public void register(@NonNull Interceptor interceptor) {
        // Duplicates are not rejected; registering twice adds the interceptor twice.
        interceptors.add(interceptor);
    }
}
