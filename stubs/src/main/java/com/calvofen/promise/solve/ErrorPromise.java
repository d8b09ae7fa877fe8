/*
 * Stand-in for the maker's promise library (com.calvofen.promise), which no registry serves:
 * written from the calls the SDK makes.
 */
package com.calvofen.promise.solve;

import androidx.annotation.NonNull;

/** Receives the rejection of the chain above it. */
public interface ErrorPromise {
    void onError(@NonNull Throwable error) throws Throwable;
}
