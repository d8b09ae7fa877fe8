/*
 * Handles WebRTC camera events by logging each one, and on a camera error it also asks the SDK's
 * current conference to stop video. Other events, including disconnection and freezing, only log
 * and leave video running.
 */
package com.calvofen.sdk.media.camera;

import android.util.Log;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.solve.ThenVoid;

import org.webrtc.CameraVideoCapturer;

public class CameraListenerStopOnError implements CameraVideoCapturer.CameraEventsHandler
{
    private static final String TAG = CameraListenerStopOnError.class.getSimpleName();

    @Override
    public void onCameraError( String errorDescription )
    {
        Log.d(TAG, "onCameraError: error...");

        // Stopping is asynchronous: the success callback only logs the Boolean result, failures
        // print their stack trace, and the error description passed in is not used.
        CalvofenSDK.conference().stopVideo().then(( ThenVoid<Boolean>) stop ->
        {
            Log.d(TAG, "onCall: stopped video after camera issue "+stop);
        })
                .error(Throwable::printStackTrace);
    }

    @Override
    public void onCameraDisconnected()
    {
        Log.d(TAG, "onCameraDisconnected");
    }

    @Override
    public void onCameraFreezed( String errorDescription )
    {
        Log.d(TAG, "onCameraFreezed: "+errorDescription);
    }

    @Override
    public void onCameraOpening( String cameraName )
    {
        Log.d(TAG, "onCameraOpening: "+cameraName);
    }

    @Override
    public void onFirstFrameAvailable()
    {
        Log.d(TAG, "onFirstFrameAvailable");
    }

    @Override
    public void onCameraClosed()
    {
        Log.d(TAG, "onCameraClosed");
    }
}
