/*
 * Adapts the WebRTC Camera1 enumerator to CameraEnumeratorInterface by scanning its device names
 * for the first back-facing or front-facing camera.
 */
package com.calvofen.sdk.media.camera;

import android.content.Context;

/*
 * A class to wrap {@link org.webrtc.Camera1Enumerator}, used below Lollipop
 */
public class Camera1Enumerator extends org.webrtc.Camera1Enumerator
        implements CameraEnumeratorInterface {

    public Camera1Enumerator(Context context) {
        // Passing true makes the WebRTC enumerator capture to a texture.
        super(true);
    }

    @Override
    public String getNameOfBackFacingDevice() {
        // Returns the first matching name in the order getDeviceNames gives, or null when the
        // device has no such camera.
        for (final String deviceName : getDeviceNames()) {
            if (isBackFacing(deviceName)) {
                return deviceName;
            }
        }

        return null;
    }

    @Override
    public String getNameOfFrontFacingDevice() {
        for (final String deviceName : getDeviceNames()) {
            if (isFrontFacing(deviceName)) {
                return deviceName;
            }
        }

        return null;
    }
}
