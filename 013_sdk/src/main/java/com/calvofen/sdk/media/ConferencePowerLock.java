/*
 * Keeps the CPU awake and Wi‑Fi at high performance while a conference runs by holding a partial
 * wake lock and a Wi‑Fi lock between acquire and release. Either lock is null when its system
 * service is unavailable or its creation throws, and every method then skips that lock.
 * isProximity always returns false.
 */
package com.calvofen.sdk.media;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.sensors.ConferenceLock;

public class ConferencePowerLock implements ConferenceLock {
    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());
    private static final String TAG = ConferencePowerLock.class.getSimpleName();
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, the timeout given to the wake lock so the system drops
     * it even if release is never called.
     */
    private static final long MAX_CONFERENCE_DURATION = 3L * 60L * 60L * 1000L; //limit to 3 hours conference duration

    private PowerManager.WakeLock mPartialWakeLock;
    private WifiManager.WifiLock mWifiLock;

    public ConferencePowerLock(@NonNull Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try {
            if (null != powerManager) {
                mPartialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            }
            if (null != wifiManager) {
                mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
            }
        } catch (Exception e) {
            logger.e("Failed to create required WakeLock");
        }
    }

    @Override
    public void acquire(boolean hasLocalVideoStream) {
        // The isHeld checks make acquire and release idempotent: a reference-counted lock acquired
        // twice would need two releases, and releasing an unheld lock throws.
        if(null != mPartialWakeLock && !mPartialWakeLock.isHeld()) {
            mPartialWakeLock.acquire(MAX_CONFERENCE_DURATION);
        }
        if (null != mWifiLock && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    @Override
    public void release() {
        if(null != mPartialWakeLock && mPartialWakeLock.isHeld()) {
            mPartialWakeLock.release();
        }
        if (null != mWifiLock && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    @Override
    public boolean isProximity() {
        return false;
    }
}
