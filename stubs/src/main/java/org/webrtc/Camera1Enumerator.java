// Stand-in for WebRTC's Camera1Enumerator: lists the cameras the old platform Camera API reports, named
// "Camera <index>", with their facing.
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        // Names hold only the index, while WebRTC's names also carry the facing and orientation.
        for (int i = 0; i < names.length; i++) names[i] = "Camera " + i;
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, eventsHandler, captureToTexture);
    }

    private static int facing(String deviceName) {
        try {
            int index = Integer.parseInt(deviceName.substring("Camera ".length()));
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            return info.facing;
        } catch (RuntimeException e) {
            // An unknown name makes both facing checks false, while WebRTC throws
            // IllegalArgumentException.
            return -1;
        }
    }
}
