package com.calvofen.sdk.utils;

/**
 * A computation of one argument, run each time it is called.
 */
public interface Function<IN, OUT> {
    OUT apply(IN input);
}
