/*
 * Starts screen capture only after ScreenCapturerService has come up as a foreground service, then
 * hands off to the WebRTC capturer. Stopping capture also stops that service.
 */
package com.calvofen.sdk.services.screenshare;

import android.content.Intent;
import android.media.projection.MediaProjection;

import com.calvofen.promise.Promise;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.ScreenCapturerAndroid;

public class ScreenCapturerForegroundAndroid extends ScreenCapturerAndroid {

    public ScreenCapturerForegroundAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        super(mediaProjectionPermissionResultData, mediaProjectionCallback);
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        // The WebRTC capture starts only when the service start resolves. On rejection, the error
        // is printed, posted on the default EventBus and a service stop is requested, so capture
        // never starts.
        Promise<Boolean> started = new Promise<>(solver -> ScreenCapturerService.startService(solver));
        started.then(value -> {
            super.startCapture(width, height, framerate);
        }).error(it -> {
            // stop everything
            it.printStackTrace();
            EventBus.getDefault().post(it);
            ScreenCapturerService.stopService();
        });
    }

    @Override
    public synchronized void stopCapture() {
        super.stopCapture();
        // Called after the capturer has stopped, so the service ends together with the capture it
        // supports.
        ScreenCapturerService.stopService();
    }
}
