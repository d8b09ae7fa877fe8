package com.calvofen.sdk.services.media;

/**
 * Mute state of the local microphone in a conference. MUTED is the default when unset.
 */
public enum MicrophoneState {
    MUTED,
    UNMUTED
}
