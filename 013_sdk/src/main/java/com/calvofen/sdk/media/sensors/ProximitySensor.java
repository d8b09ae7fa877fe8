/*
 * Implements the conference lock with a proximity wake lock, which turns the screen off while
 * something is close to the sensor. acquire and release check isHeld first, so repeated calls
 * neither stack nor over-release the lock. The isVideo argument is ignored.
 */
package com.calvofen.sdk.media.sensors;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;

public class ProximitySensor implements ConferenceLock{

    private static final String TAG = "Sensor";

    private PowerManager.WakeLock mScreenOff;

    public ProximitySensor(@NonNull Context context) {
        PowerManager manager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (null != manager) {
            mScreenOff = manager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG + ":");
        }
    }

    @Override
    public void acquire(boolean isVideo) {
        if (!mScreenOff.isHeld()) {
            mScreenOff.acquire();
        }
    }

    @Override
    public void release() {
        if (mScreenOff.isHeld()) {
            mScreenOff.release();
        }
    }

    @Override
    public boolean isProximity() {
        // Always true, which marks this lock as proximity-based.
        return true;
    }
}
