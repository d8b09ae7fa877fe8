/*
 * Implements ConferenceLock with a screen-bright wake lock that keeps the display on while a
 * conference holds it. Acquire and release act only when the lock's held state calls for it, so
 * repeated calls do nothing more.
 */
package com.calvofen.sdk.media.sensors;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;

/**
 * Keeps the screen on while the conference holds it.
 */
public class ScreenSensor implements ConferenceLock {

    private static final String TAG = "Screen";

    private PowerManager.WakeLock mScreenOn;

    public ScreenSensor(@NonNull Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (null != manager) {
            // The lock stays null when the power service is unavailable, and every method then
            // does nothing.
            mScreenOn = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG + ":");
        }
    }

    @Override
    public void acquire(boolean isVideo) {
        if (null != mScreenOn && !mScreenOn.isHeld()) {
            mScreenOn.acquire();
        }
    }

    @Override
    public void release() {
        if (null != mScreenOn && mScreenOn.isHeld()) {
            mScreenOn.release();
        }
    }

    @Override
    public boolean isProximity() {
        // This lock never uses the proximity sensor.
        return false;
    }
}
