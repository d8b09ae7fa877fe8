/*
 * Collection helpers that build new ArrayLists by transforming, filtering or searching lists, sets
 * and arrays through the MapCallback, MapFilter and Callback interfaces. A null source counts as
 * empty, not as an error: map and filter return a fresh empty list, and find returns null. None of
 * these methods adds to or removes from the input.
 */
package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Map {
    @NonNull
    public static <ORIGINAL, OUT> List<OUT> map(@Nullable List<ORIGINAL> list, @NonNull MapCallback<ORIGINAL, OUT> apply) {
        List<OUT> new_list = new ArrayList<>();
        if (null == list) return new_list;
        for (ORIGINAL origin : list) {
            new_list.add(apply.apply(origin));
        }

        return new_list;
    }

    @NonNull
    public static <ORIGINAL, OUT> List<OUT> map(@Nullable Set<ORIGINAL> list, @NonNull MapCallback<ORIGINAL, OUT> apply) {
        List<OUT> new_list = new ArrayList<>();
        if (null == list) return new_list;
        for (ORIGINAL origin : list) {
            new_list.add(apply.apply(origin));
        }

        return new_list;
    }

    @NonNull
    public static <ORIGINAL, OUT> List<OUT> map(@Nullable ORIGINAL[] list, @NonNull MapCallback<ORIGINAL, OUT> apply) {
        List<OUT> new_list = new ArrayList<>();
        if (null == list) return new_list;
        for (ORIGINAL origin : list) {
            new_list.add(apply.apply(origin));
        }

        return new_list;
    }

    @NonNull
    public static <ORIGINAL> List<ORIGINAL> filter(@Nullable ORIGINAL[] list, @NonNull MapFilter<ORIGINAL> apply) {
        // Elements are kept in source order when the filter returns true; for example, filtering
        // {1, 2, 3} for odd values gives [1, 3].
        List<ORIGINAL> new_list = new ArrayList<>();
        if (null == list) return new_list;
        for (ORIGINAL origin : list) {
            if (apply.apply(origin)) {
                new_list.add(origin);
            }
        }

        return new_list;
    }

    @NonNull
    public static <ORIGINAL> List<ORIGINAL> filter(@Nullable List<ORIGINAL> list, @NonNull MapFilter<ORIGINAL> apply) {
        List<ORIGINAL> new_list = new ArrayList<>();
        if (null == list) return new_list;
        for (ORIGINAL origin : list) {
            if (apply.apply(origin)) {
                new_list.add(origin);
            }
        }

        return new_list;
    }

    @Nullable
    public static <ORIGINAL> ORIGINAL find(@Nullable List<ORIGINAL> list, @NonNull MapFilter<ORIGINAL> apply) {
        // Returns the first match only. A null return means no match, a null list, or a matching
        // null element.
        if (null == list) return null;
        for (ORIGINAL origin : list) {
            if (apply.apply(origin)) {
                return origin;
            }
        }

        return null;
    }
    public static <ORIGINAL> void safeApply(@Nullable List<ORIGINAL> list, @NonNull Callback<ORIGINAL> apply) {
        if (null == list) return;
        for (ORIGINAL origin : list) {
            // Each element runs in its own try, so an exception on one element is logged and the
            // loop goes on with the next.
            try {
                apply.apply(origin);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Is the given string in the array. The check will also
     * evaluate the null case
     */
    public static boolean isIn(@Nullable String key, @NonNull String[] expected) {
        for (String in : expected) {
            // A null key matches only a null entry, and a null entry never matches a non-null key;
            // for example, isIn(null, {"a", null}) is true while isIn(null, {"a"}) is false.
            if (null == in && null == key) return true;
            if (null != in && in.equals(key)) return true;
        }

        return false;
    }

    /**
     * Is the given string in the array, ignoring case. The check will also
     * evaluate the null case
     */
    public static boolean isInInsensitive(@Nullable String key, @NonNull String[] expected) {
        for (String in : expected) {
            if (null == in && null == key) return true;
            if (null != in && in.equalsIgnoreCase(key)) return true;
        }

        return false;
    }
}
