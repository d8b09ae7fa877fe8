/*
 * True for null or zero-length strings; a single space counts as non-empty.
 */
package com.calvofen.sdk.utils;

import androidx.annotation.Nullable;

public class StringUtils {

    private StringUtils() {

    }

    public static boolean isEmpty(@Nullable String str) {
        return null == str || 0 == str.length();
    }
}
