/*
 * Stand-in for the maker's promise library (com.calvofen.promise), which no registry serves:
 * written from the calls the SDK makes.
 */
package com.calvofen.promise.solve;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;

/** Settles a promise once; later calls are ignored. */
public interface Solver<T> {
    void resolve(@Nullable T value);

    /** Settles with the outcome of the given promise, which is started if it is not yet. */
    void resolve(@Nullable Promise<T> promise);

    void reject(@NonNull Throwable error);
}
