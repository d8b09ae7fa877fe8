/*
 * Extends the WebRTC Camera2 enumerator so the SDK camera provider can pick a camera by which way
 * it faces and build a Camera2Capturer for it. Both lookups scan getDeviceNames in order and
 * return the first match. The constructor keeps the context because createCapturer needs it.
 */
package com.calvofen.sdk.media.camera;

import android.content.Context;

import org.webrtc.Camera2Capturer;
import org.webrtc.CameraVideoCapturer;

/*
 * A class to wrap {@link Camera2Enumerator}
 */
public class Camera2Enumerator extends org.webrtc.Camera2Enumerator
        implements CameraEnumeratorInterface {

    private final Context mContext;

    public Camera2Enumerator(Context context) throws IllegalArgumentException {
        super(context);

        mContext = context;
    }

    @Override
    public String getNameOfBackFacingDevice() {
        for (final String deviceName : getDeviceNames()) {
            if (isBackFacing(deviceName)) {
                return deviceName;
            }
        }

        // Null means no back-facing camera was listed, and the provider passes that null straight
        // on to createCapturer.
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

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(mContext, deviceName, eventsHandler);
    }
}
