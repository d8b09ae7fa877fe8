/*
 * Builds WebRTC camera capturers for video, picking a Camera2 or Camera1 enumerator by Android API
 * level when constructed. createVideoCapturer resolves a device name, falling back from the given
 * name to the front camera and then the back camera, and passes it with one shared stop-on-error
 * listener to the enumerator. The size and frame-rate getters read fixed constraints, and
 * switchCamera asks an existing camera capturer to switch devices.
 */
package com.calvofen.sdk.media.camera;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.sdk.media.video.VideoCapturerConstraintsHolder;

import javax.annotation.Nullable;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

public class CameraCapturerProvider implements VideoCapturerProvider
{
    private static final String TAG = CameraCapturerProvider.class.getSimpleName();

    private CameraVideoCapturer.CameraEventsHandler cameraListener;

    private CameraEnumeratorInterface cameraEnumerator;

    private VideoCapturerConstraintsHolder constraints = new VideoCapturerConstraintsHolder();

    public CameraCapturerProvider( @NonNull Context context )
    {
        this.cameraListener = new CameraListenerStopOnError();
        // Overrides the field initializer's default holder, so the getters below read the width,
        // height and frame rate fields of this instance.
        this.constraints = new VideoCapturerConstraintsHolder(640, 480, 25);

        // API level 21 is where the Camera2 API became available, so older devices use the Camera1
        // enumerator.
        if( Build.VERSION.SDK_INT >= 21 )
        {
            cameraEnumerator = new Camera2Enumerator( context );
        }
        else
        {
            cameraEnumerator = new Camera1Enumerator( context );
        }
    }

    /*
        VideoCapturerProvider
     */

    @Nullable
    @Override
    public VideoCapturer createVideoCapturer( @Nullable String optionalNameOfDevice )
    {
        String name = optionalNameOfDevice;

        if( null == name )
        {
            name = cameraEnumerator.getNameOfFrontFacingDevice();
        }
        // Runs only when no front-facing name was found; if this also yields null, null is still
        // passed on to createCapturer.
        if( null == name )
        {
            name = cameraEnumerator.getNameOfBackFacingDevice();
        }

        return this.cameraEnumerator.createCapturer( name, this.cameraListener );
    }

    @Override
    public int getWidth()
    {
        return this.constraints.width;
    }

    @Override
    public int getHeight()
    {
        return this.constraints.height;
    }

    public int getFrameRate()
    {
        return this.constraints.frameRate;
    }

    public void switchCamera( @Nullable CameraVideoCapturer.CameraSwitchHandler resultHandler, VideoCapturer currentCamera )
    {
        // Anything that is not a camera capturer, including null, is ignored, and the result
        // handler is then never called.
        if (currentCamera instanceof CameraVideoCapturer)
        {
            ((CameraVideoCapturer) currentCamera).switchCamera( resultHandler );
        }
    }
}
