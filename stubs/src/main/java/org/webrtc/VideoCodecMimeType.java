// Stand-in for WebRTC's VideoCodecMimeType.
package org.webrtc;

public enum VideoCodecMimeType {
    VP8,
    VP9,
    H264
}
