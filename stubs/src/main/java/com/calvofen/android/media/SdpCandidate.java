// Stand-in for the maker's SdpCandidate: one ICE candidate line with the media section it belongs to.
package com.calvofen.android.media;

public class SdpCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public SdpCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
