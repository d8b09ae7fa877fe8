/*
 * Contract for a lock with an acquire/release pair and a proximity flag.
 */
package com.calvofen.sdk.media.sensors;

public interface ConferenceLock
{
	void acquire();

	void release();

	boolean isProximity();
}
