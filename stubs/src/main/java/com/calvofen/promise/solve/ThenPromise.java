/*
 * Stand-in for the maker's promise library (com.calvofen.promise), which no registry serves:
 * written from the calls the SDK makes.
 */
package com.calvofen.promise.solve;

import com.calvofen.promise.Promise;

/** Receives the value and returns the promise whose outcome the next promise takes. */
public interface ThenPromise<T, R> {
    Promise<R> onCall(T value) throws Throwable;
}
