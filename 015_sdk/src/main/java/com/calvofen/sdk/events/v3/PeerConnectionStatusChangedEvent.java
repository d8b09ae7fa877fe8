package com.calvofen.sdk.events.v3;

import androidx.annotation.Nullable;

import com.calvofen.android.media.utils.PeerConnectionState;

/**
 * The local peer connection to a participant (peerId) changed state.
 */
public class PeerConnectionStatusChangedEvent {
    @Nullable
    public final String peerId;

    @Nullable
    public final PeerConnectionState state;

    public PeerConnectionStatusChangedEvent(@Nullable String peerId, @Nullable PeerConnectionState state) {
        this.peerId = peerId;
        this.state = state;
    }
}
