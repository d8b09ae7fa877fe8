package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class Filter {

    private Filter() {

    }

    /**
     * The elements the filter keeps, in their order, as a new list; a null list gives an empty one.
     */
    @NonNull
    public static <ORIGINAL> List<ORIGINAL> filter(@Nullable List<ORIGINAL> list, @NonNull MapFilter<ORIGINAL> apply) {
        return Map.filter(list, apply);
    }
}
