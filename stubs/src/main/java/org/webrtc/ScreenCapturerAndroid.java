// Stand-in for WebRTC's ScreenCapturerAndroid: holds the media projection grant and the capture state; the
// projection callback is told when the capture stops. No screen is read.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    private boolean capturing;
    private boolean disposed;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (disposed) throw new IllegalStateException("capturer is disposed");
        if (null == mediaProjectionPermissionResultData) throw new IllegalStateException("no media projection grant");
        // Unlike WebRTC, no projection or virtual display is started, and the format arguments are
        // ignored.
        capturing = true;
    }

    @Override
    public synchronized void stopCapture() {
        if (!capturing) return;
        capturing = false;
        if (null != mediaProjectionCallback) mediaProjectionCallback.onStop();
    }

    @Override
    public synchronized void dispose() {
        disposed = true;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
