/*
 * Holds one device telemetry record: the user id, the collected device information and a
 * timestamp, tagged with the fixed type "device" and version "1.0".
 */
package com.calvofen.sdk.services.telemetry.device;

public class DeviceStats {
    public long timestamp;

    public final String type = "device";

    public String userId;

    public DeviceInformation metrics;

    public String version = "1.0";


    private DeviceStats() {
        timestamp = System.currentTimeMillis();
    }

    public DeviceStats(String userId, DeviceInformation metrics, long time) {
        this.userId = userId;
        this.metrics = metrics;
        this.timestamp = time;
    }
}
