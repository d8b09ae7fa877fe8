/*
 * Immutable snapshot of a MediaDevice's id, name, type and connection states, copied at
 * construction, with a reference to the device itself. Later comparisons therefore see the values
 * as they were when the snapshot was taken.
 */
package com.calvofen.sdk.services.audio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.audio2.devices.description.LastConnectionStateType;

public class MediaDeviceInfo {
    @NonNull
    private final String id;
    @Nullable
    private final String name;
    @NonNull
    private final MediaDevice holder;

    @NonNull
    private final DeviceType deviceType;
    @NonNull
    private final ConnectionState connectionState;
    @NonNull
    private final LastConnectionStateType lastConnectionStateType;
    @NonNull
    private final ConnectionState platformConnectionState;

    /**
     * Protected, so instances come from this package or subclasses; DefaultDeviceListDispatcher
     * builds one per device on each dispatch.
     */
    protected MediaDeviceInfo(@NonNull MediaDevice device) {
        this.connectionState = device.connectionState();
        this.lastConnectionStateType = device.lastConnectionStateType();
        this.platformConnectionState = device.platformConnectionState();
        this.id = device.id();
        this.name = device.name();
        this.deviceType = device.deviceType();
        this.holder = device;
    }

    @NonNull
    public String id() {
        return id;
    }

    /**
     * Falls back to the id when the device has no name, so the result is not null as long as the
     * id is not null.
     */
    @NonNull
    public String name() {
        return null != name ? name : id();
    }

    @NonNull
    public DeviceType deviceType() {
        return deviceType;
    }

    @NonNull
    public ConnectionState connectionState() {
        return connectionState;
    }

    @NonNull
    public ConnectionState platformConnectionState() {
        return platformConnectionState;
    }

    /**
     * Package-private; returns the same device object that was passed in, not a copy.
     */
    @NonNull
    MediaDevice mediaDevice() {
        return holder;
    }

    @Override
    @NonNull
    public String toString() {
        // Prints the stored name, so a missing name appears as null here even though name() would
        // return the id.
        return "MediaDeviceInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", deviceType=" + deviceType +
                ", connectionState=" + connectionState +
                ", lastConnectionStateType=" + lastConnectionStateType +
                ", platformConnectionState=" + platformConnectionState +
                '}';
    }
}
