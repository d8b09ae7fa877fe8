package com.calvofen.sdk.utils;

/**
 * Turns one element into another, for {@link Map#map}.
 */
public interface MapCallback<ORIGINAL, OUT> {
    OUT apply(ORIGINAL origin);
}
