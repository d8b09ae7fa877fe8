// Stand-in for the maker's audio device connection states.
package com.calvofen.audio2.devices.description;

public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    ERROR
}
