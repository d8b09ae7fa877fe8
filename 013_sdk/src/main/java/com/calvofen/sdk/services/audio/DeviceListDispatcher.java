/*
 * Listener that DefaultDeviceListDispatcher calls once for each device it finds added, removed,
 * connected or disconnected between two lists.
 */
package com.calvofen.sdk.services.audio;

import com.calvofen.audio2.devices.MediaDevice;

public interface DeviceListDispatcher {
    void onDeviceAdded(MediaDevice device);

    void onDeviceRemoved(MediaDevice device);

    void onDeviceConnected(MediaDevice device);

    void onDeviceDisconnected(MediaDevice device);
}
