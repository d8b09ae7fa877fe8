// Stand-in for WebRTC's VideoCapturer: a capture source the media engine starts and stops. No frames are produced.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void dispose();

    boolean isScreencast();
}
