/*
 * Checks that joining a conference takes a wake lock tagged ConferencePowerLock and that leaving
 * the conference releases it, reading the lock through Robolectric's power manager shadow.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import com.calvofen.CalvofenSDK;
import com.calvofen.testing.SdkTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import static org.robolectric.Shadows.shadowOf;

public class SensorsServiceTest extends SdkTestCase {

    @Test
    public void conferencePowerLockIsHeldWhileLive() throws Throwable {
        joinConference("room");
        // getLatestWakeLock returns the most recently created lock, so this relies on the join
        // creating the conference lock last.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        assertEquals("ConferencePowerLock", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());

        await(CalvofenSDK.conference().leave());
        assertFalse(lock.isHeld());
    }
}
