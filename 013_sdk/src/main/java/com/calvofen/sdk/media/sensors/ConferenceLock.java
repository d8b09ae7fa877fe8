/*
 * Lock held during a conference, acquired per call and released afterwards.
 */
package com.calvofen.sdk.media.sensors;

public interface ConferenceLock {
    void acquire(boolean isVideo);

    void release();

    boolean isProximity();
}
