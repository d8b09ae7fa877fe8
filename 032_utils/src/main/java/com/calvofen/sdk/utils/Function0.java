package com.calvofen.sdk.utils;

/**
 * A computation without argument, run each time it is called so it reads the current state.
 */
public interface Function0<OUT> {
    OUT get();
}
