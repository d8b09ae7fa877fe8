// Stand-in for the maker's audio device types: the phone's earpiece and loudspeaker, a wired headset, a Bluetooth
// headset, and the plain media output.
package com.calvofen.audio2.devices.description;

public enum DeviceType {
    INTERNAL_SPEAKER,
    EXTERNAL_SPEAKER,
    WIRED_HEADSET,
    BLUETOOTH,
    NORMAL_MEDIA
}
