package com.calvofen.sdk.utils;

/**
 * Computes a value each time it is called.
 */
public interface Execute<T> {
    T call();
}
