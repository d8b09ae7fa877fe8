/*
 * Holds one device telemetry record: fixed type and version tags, the user id, a millisecond
 * timestamp and the device metrics.
 */
package com.calvofen.sdk.services.telemetry.device;

public class DeviceStats {
    public final String type = "device";
    public final String version = "1.1";
    public String userId;

    public long timestamp = System.currentTimeMillis();
    public DeviceInformation metrics;

    /**
     * The no-argument constructor leaves userId and metrics null and keeps the creation-time
     * timestamp.
     */
    private DeviceStats() {
    }

    public DeviceStats(String userId, DeviceInformation metrics, long timestamp) {
        this.userId = userId;
        this.metrics = metrics;
        this.timestamp = timestamp;
    }
}
