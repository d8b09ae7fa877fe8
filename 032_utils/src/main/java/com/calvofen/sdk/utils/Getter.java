package com.calvofen.sdk.utils;

/**
 * Supplies a value when asked, so it is built at that moment rather than up front.
 */
public interface Getter<T> {
    T get();
}
