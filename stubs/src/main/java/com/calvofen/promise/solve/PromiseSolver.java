/*
 * Stand-in for the maker's promise library (com.calvofen.promise), which no registry serves:
 * written from the calls the SDK makes.
 */
package com.calvofen.promise.solve;

import androidx.annotation.NonNull;

/** The executor of a promise: settles it through the given solver; a throw rejects it. */
public interface PromiseSolver<T> {
    void onCall(@NonNull Solver<T> solver) throws Throwable;
}
