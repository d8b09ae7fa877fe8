package com.calvofen.sdk.utils;

/**
 * True keeps the element, for {@link Map#filter} and {@link Map#find}.
 */
public interface MapFilter<ORIGINAL> {
    boolean apply(ORIGINAL origin);
}
