// Stand-in for WebRTC's CameraVideoCapturer with its event and switch handlers.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    /**
     * WebRTC declares this on VideoCapturer, but here only camera capturers have it.
     */
    void changeCaptureFormat(int width, int height, int framerate);

    String getCameraName();
}
