// Stand-in for the maker's record of who last changed an audio device's connection: the application (through
// the SDK) or the platform (a headset plugged or turned off).
package com.calvofen.audio2.devices.description;

public enum LastConnectionStateType {
    PROGRAMMATIC,
    PLATFORM
}
