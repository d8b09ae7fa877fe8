/*
 * Stand-in for the maker's promise library (com.calvofen.promise), which no registry serves:
 * written from the calls the SDK makes.
 */
package com.calvofen.promise.solve;

/** Receives the value; the next promise resolves with null once it returns. */
public interface ThenVoid<T> {
    void onCall(T value) throws Throwable;
}
