package com.calvofen.sdk.media.audio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.DeviceType;

/**
 * Where the conference audio is played. The earpiece (ROUTE_PHONE) is the only route that uses the
 * proximity sensor.
 */
public enum AudioRoute {
    ROUTE_PHONE,
    ROUTE_SPEAKER,
    ROUTE_HEADSET,
    ROUTE_BLUETOOTH,
    ROUTE_MEDIA;

    public boolean useProximitySensor() {
        return ROUTE_PHONE.equals(this);
    }

    /**
     * The route of an audio device; ROUTE_MEDIA for a null device or the plain media output.
     */
    @NonNull
    public static AudioRoute from(@Nullable MediaDevice device) {
        DeviceType type = null != device ? device.deviceType() : null;
        if (null == type) return ROUTE_MEDIA;
        switch (type) {
            case INTERNAL_SPEAKER:
                return ROUTE_PHONE;
            case EXTERNAL_SPEAKER:
                return ROUTE_SPEAKER;
            case WIRED_HEADSET:
                return ROUTE_HEADSET;
            case BLUETOOTH:
                return ROUTE_BLUETOOTH;
            default:
                return ROUTE_MEDIA;
        }
    }
}
