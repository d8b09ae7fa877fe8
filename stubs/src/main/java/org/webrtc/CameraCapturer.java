// Stand-in for WebRTC's CameraCapturer, the base of the Camera1 and Camera2 capturers: keeps the opened camera,
// the capture format and the running state, and reports the camera events a real capturer would; no frames are
// captured.
package org.webrtc;

abstract class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private boolean capturing;
    private boolean disposed;
    private int width;
    private int height;
    private int framerate;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (disposed) throw new IllegalStateException("capturer is disposed");
        changeCaptureFormat(width, height, framerate);
        if (capturing) return;
        // An unknown name is reported here through onCameraError, while WebRTC's capturer rejects
        // it in its constructor.
        if (!exists(cameraName)) {
            if (null != eventsHandler) eventsHandler.onCameraError("Unknown camera: " + cameraName);
            return;
        }
        capturing = true;
        if (null != eventsHandler) {
            eventsHandler.onCameraOpening(cameraName);
            eventsHandler.onFirstFrameAvailable();
        }
    }

    @Override
    public synchronized void stopCapture() {
        if (!capturing) return;
        capturing = false;
        if (null != eventsHandler) eventsHandler.onCameraClosed();
    }

    @Override
    public void dispose() {
        stopCapture();
        disposed = true;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Moves to the next camera of the device, front and back alternating on a usual phone.
     */
    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (null != switchEventsHandler) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        int index = 0;
        for (int i = 0; i < names.length; i++) if (names[i].equals(cameraName)) index = i;
        String next = names[(index + 1) % names.length];
        boolean wasCapturing = capturing;
        stopCapture();
        cameraName = next;
        if (wasCapturing) startCapture(width, height, framerate);
        if (null != switchEventsHandler) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(next));
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override
    public synchronized String getCameraName() {
        return cameraName;
    }

    private boolean exists(String name) {
        for (String deviceName : enumerator.getDeviceNames()) if (deviceName.equals(name)) return true;
        return false;
    }
}
