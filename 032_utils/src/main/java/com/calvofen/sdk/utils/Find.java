package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Looks a value up by its key; null when nothing matches.
 */
public interface Find<KEY, VALUE> {
    @Nullable
    VALUE find(@NonNull KEY key);
}
