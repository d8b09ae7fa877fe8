package com.calvofen.sdk.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

public class ScreenHelper {

    private ScreenHelper() {

    }

    /**
     * The size of the device screen in pixels, width in x and height in y. A new Point on each
     * call, so callers may change it.
     */
    @NonNull
    public static Point getScreenSize(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
