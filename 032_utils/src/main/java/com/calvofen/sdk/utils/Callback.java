package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;

/**
 * Receives one value and returns nothing.
 */
public interface Callback<T> {
    void apply(@NonNull T value);
}
