/*
 * Camera event handler given to every capturer the provider creates. A camera error stops the
 * conference's local video through CalvofenSDK, then logs the result or prints the failure's stack
 * trace. All other events are only logged.
 */
package com.calvofen.sdk.media.camera;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.logger.CalvofenLogger;

import org.webrtc.CameraVideoCapturer;

public class CameraListenerStopOnError implements CameraVideoCapturer.CameraEventsHandler {

    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());

    @Override
    public void onCameraError(String errorDescription) {
        logger.d("onCameraError: error...");

        // stopVideo returns a promise, so this method returns before the video has actually
        // stopped.
        CalvofenSDK.conference().stopVideo()
                .then((ThenVoid<Boolean>) result -> {
                    logger.d("onCall: stopped video after camera issue " + result);
                })
                .error(Throwable::printStackTrace);
    }

    @Override
    public void onCameraDisconnected() {
        // A disconnection is only logged here; the video is not stopped.
        logger.d("onCameraDisconnected");
    }

    @Override
    public void onCameraFreezed(String cameraName) {
        logger.d("onCameraFreezed: " + cameraName);
    }

    @Override
    public void onCameraOpening(String cameraName) {
        logger.d("onCameraOpening: " + cameraName);
    }

    @Override
    public void onFirstFrameAvailable() {
        logger.d("onFirstFrameAvailable");
    }

    @Override
    public void onCameraClosed() {
        logger.d("onCameraClosed");
    }
}
