/*
 * Sends debug lines to Logcat, tagged "Telemetry" as "func::message", only while the static flag
 * is true.
 */
package com.calvofen.sdk.telemetry.utils;

import android.util.Log;

import androidx.annotation.NonNull;

public class TeleLog {

    public static boolean log = false;

    public static void d(@NonNull String func, @NonNull String message) {
        if ( log )
            Log.d("Telemetry", func + "::" + message);
    }

}
