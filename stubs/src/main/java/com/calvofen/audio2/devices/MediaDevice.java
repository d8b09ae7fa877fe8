// Stand-in for the maker's MediaDevice: an audio output route with its connection state as routed by the SDK,
// its state on the platform (present, plugged, paired) and who changed it last.
package com.calvofen.audio2.devices;

import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.audio2.devices.description.LastConnectionStateType;

public class MediaDevice {
    private final String id;
    private final String name;
    private final DeviceType deviceType;
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private volatile ConnectionState platformConnectionState = ConnectionState.CONNECTED;
    private volatile LastConnectionStateType lastConnectionStateType = LastConnectionStateType.PLATFORM;

    public MediaDevice(String id, String name, DeviceType deviceType) {
        this.id = id;
        this.name = name;
        this.deviceType = deviceType;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public DeviceType deviceType() {
        return deviceType;
    }

    public ConnectionState connectionState() {
        return connectionState;
    }

    public ConnectionState platformConnectionState() {
        return platformConnectionState;
    }

    public LastConnectionStateType lastConnectionStateType() {
        return lastConnectionStateType;
    }

    void connectionState(ConnectionState state, LastConnectionStateType by) {
        connectionState = state;
        lastConnectionStateType = by;
    }

    void platformConnectionState(ConnectionState state) {
        platformConnectionState = state;
    }

    @Override
    public String toString() {
        return "MediaDevice{id=" + id + ", name=" + name + ", type=" + deviceType + ", state=" + connectionState
                + ", platform=" + platformConnectionState + ", last=" + lastConnectionStateType + "}";
    }
}
