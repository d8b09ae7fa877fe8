package com.calvofen.sdk.events.v3;

import androidx.annotation.Nullable;

import org.webrtc.PeerConnection;

/**
 * The local peer connection to a participant (peerId) changed state.
 */
public class PeerConnectionStatusChangedEvent {
    @Nullable
    public final String peerId;

    @Nullable
    public final PeerConnection.PeerConnectionState state;

    public PeerConnectionStatusChangedEvent(@Nullable String peerId, @Nullable PeerConnection.PeerConnectionState state) {
        this.peerId = peerId;
        this.state = state;
    }
}
