package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * Registry of the SDK services, one instance per class, looked up by that class.
 */
public class SdkServiceProvider<SERVICE> {

    @NonNull
    private final HashMap<Class<? extends SERVICE>, SERVICE> services = new HashMap<>();

    /**
     * Registering a second instance for the same class replaces the first.
     */
    @NonNull
    public <S extends SERVICE> S register(@NonNull Class<S> klass, @NonNull S service) {
        services.put(klass, service);
        return service;
    }

    /**
     * Null until a service of that exact class is registered.
     */
    @Nullable
    public <S extends SERVICE> S get(@NonNull Class<S> klass) {
        return klass.cast(services.get(klass));
    }
}
