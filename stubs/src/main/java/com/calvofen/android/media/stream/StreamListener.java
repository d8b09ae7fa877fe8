// Stand-in for the maker's StreamListener: what the media engine tells the SDK about streams, ICE candidates and
// peer connections.
package com.calvofen.android.media.stream;

import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;

import org.webrtc.PeerConnection;

public interface StreamListener {
    void onStreamAdded(String peer, MediaStream stream);

    void onStreamUpdated(String peer, MediaStream stream);

    void onStreamRemoved(String peer);

    void onScreenStreamAdded(String peer, MediaStream stream);

    void onScreenStreamRemoved(String peer);

    void onShutdown();

    void onIceCandidateDiscovered(String peer, SdpCandidate[] candidates);

    void onPeerConnectionError(String peer, Throwable error);

    void onDvcError(String peer, String error);

    void onPeerConnectionStatusChanged(String peer, PeerConnection.PeerConnectionState state);

    void onDnrStatusChanged(String dnrStatus);
}
