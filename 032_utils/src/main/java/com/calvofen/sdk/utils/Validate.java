/*
 * Precondition checks that throw on a null value or on a call made off the main thread, plus
 * camera and microphone permission queries that share one granted-status comparison.
 */
package com.calvofen.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Validate {

    private Validate() {

    }

    /**
     * @throws NullPointerException naming the value when it is null
     */
    public static void notNull(@Nullable Object value, @NonNull String name) {
        if (null == value) throw new NullPointerException(name + " must not be null");
    }

    /**
     * @throws IllegalStateException when called from another thread than the main one
     */
    public static void runningOnUiThread() {
        // Looper.myLooper() is null on a thread without a looper, and null also differs from the
        // main looper, so such threads throw as well.
        if (Looper.getMainLooper() != Looper.myLooper())
            throw new IllegalStateException("This method must be called from the main thread");
    }

    public static boolean hasCameraPermissions(@NonNull Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean hasMicrophonePermissions(@NonNull Context context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    private static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        // Any result other than PERMISSION_GRANTED counts as missing. During IPC, the calling
        // process's grant is checked as well as this app's.
        return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(permission);
    }
}
