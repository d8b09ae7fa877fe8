package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Null-safe holder: then() maps the value only when there is one, or()/orNull() read it at the end
 * of the chain. An empty Opt stays empty through every then().
 */
public final class Opt<T> {

    private static final Opt<?> EMPTY = new Opt<>(null);

    @Nullable
    private final T value;

    private Opt(@Nullable T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> Opt<T> of(@Nullable T value) {
        return null == value ? (Opt<T>) EMPTY : new Opt<>(value);
    }

    /**
     * The action runs only on a present value; its result, null included, becomes the new Opt.
     */
    @NonNull
    public <R> Opt<R> then(@NonNull ThenAction<T, R> action) {
        if (null == value) return of(null);
        return of(action.call(value));
    }

    @NonNull
    public T or(@NonNull T defaultValue) {
        return null != value ? value : defaultValue;
    }

    @Nullable
    public T orNull() {
        return value;
    }

    public interface ThenAction<T, R> {
        @Nullable
        R call(@NonNull T next);
    }
}
