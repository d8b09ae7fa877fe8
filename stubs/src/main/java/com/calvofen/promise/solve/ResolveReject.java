/*
 * Stand-in for the maker's promise library (com.calvofen.promise), which no registry serves:
 * written from the calls the SDK makes.
 */
package com.calvofen.promise.solve;

import androidx.annotation.NonNull;

/** An executor given two callbacks instead of a solver. */
public interface ResolveReject<T> {
    void onCall(@NonNull Resolve<T> resolve, @NonNull Reject reject) throws Throwable;

    interface Resolve<T> {
        void call(T value);
    }

    interface Reject {
        void call(@NonNull Throwable error);
    }
}
