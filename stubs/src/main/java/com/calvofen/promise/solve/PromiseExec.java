/*
 * Stand-in for the maker's promise library (com.calvofen.promise), which no registry serves:
 * written from the calls the SDK makes.
 */
package com.calvofen.promise.solve;

import androidx.annotation.NonNull;

/** Receives the value and settles the next promise through the solver. */
public interface PromiseExec<T, R> {
    void onCall(T value, @NonNull Solver<R> solver) throws Throwable;
}
