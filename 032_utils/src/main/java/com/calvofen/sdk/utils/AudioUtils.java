package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.sdk.media.audio.SoundManager;

import java.util.List;

public class AudioUtils {

    private AudioUtils() {

    }

    /**
     * The devices of the given type that the sound manager can route to, in their order.
     */
    @NonNull
    public static List<MediaDevice> ofType(@NonNull SoundManager soundManager,
                                           @Nullable List<MediaDevice> devices,
                                           @NonNull DeviceType type) {
        return Map.filter(devices, device -> null != device
                && type.equals(device.deviceType())
                && !soundManager.isIncompatible(device));
    }
}
