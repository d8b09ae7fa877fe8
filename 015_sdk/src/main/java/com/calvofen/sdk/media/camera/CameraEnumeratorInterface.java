package com.calvofen.sdk.media.camera;

import org.webrtc.CameraVideoCapturer;

/**
 * What CameraCapturerProvider needs of a camera enumerator: the front and back camera names (null
 * when absent) and a capturer for a name.
 */
public interface CameraEnumeratorInterface {
    String getNameOfBackFacingDevice();

    String getNameOfFrontFacingDevice();

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
