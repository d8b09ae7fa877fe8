/*
 * Static helpers that build a new ArrayList by applying a callback to each element, keep the
 * elements a predicate accepts, return the first match, or check a string against an array of
 * candidates. Each walks its input once, in order.
 */
package com.calvofen.sdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Map {
    public static <ORIGINAL, OUT> List<OUT> map(List<ORIGINAL> list, MapCallback<ORIGINAL, OUT> apply) {
        List<OUT> new_list = new ArrayList<>();
        for (ORIGINAL origin : list) {
            new_list.add(apply.apply(origin));
        }
        return new_list;
    }

    public static <ORIGINAL, OUT> List<OUT> map(ORIGINAL[] list, MapCallback<ORIGINAL, OUT> apply) {
        List<OUT> new_list = new ArrayList<>();
        for (ORIGINAL origin : list) {
            new_list.add(apply.apply(origin));
        }
        return new_list;
    }

    public static <ORIGINAL> List<ORIGINAL> filter(ORIGINAL[] list, MapFilter<ORIGINAL> apply) {
        List<ORIGINAL> new_list = new ArrayList<>();
        for (ORIGINAL origin : list) {
            if (apply.apply(origin)) {
                new_list.add(origin);
            }
        }
        return new_list;
    }

    public static <ORIGINAL> List<ORIGINAL> filter(List<ORIGINAL> list, MapFilter<ORIGINAL> apply) {
        List<ORIGINAL> new_list = new ArrayList<>();
        for (ORIGINAL origin : list) {
            if (apply.apply(origin)) {
                new_list.add(origin);
            }
        }
        return new_list;
    }

    @Nullable
    public static <ORIGINAL> ORIGINAL find(List<ORIGINAL> list, MapFilter<ORIGINAL> apply) {
        for (ORIGINAL origin : list) {
            if (apply.apply(origin)) {
                return origin;
            }
        }
        return null;
    }

    /**
     * A null key matches only a null entry, because equals on a non-null entry returns false for
     * null. For example, a null key with {"a", null} returns true at the second entry.
     */
    public static boolean isIn(@Nullable String key, @NonNull String[] expected) {
        for (String in : expected) {
            if (null == in && key == null) return true;
            if (null != in && in.equals(key)) return true;
        }

        return false;
    }

    /**
     * Same rules as isIn, but case is ignored, so "ABC" matches "abc".
     */
    public static boolean isInInsensitive(@Nullable String key, @NonNull String[] expected) {
        for (String in : expected) {
            if (null == in && key == null) return true;
            if (null != in && in.equalsIgnoreCase(key)) return true;
        }

        return false;
    }
}
