/*
 * Creates camera video capturers and keeps track of the live ones, so that format changes, camera
 * switches and name lookups can reach them. An enumerator is chosen by platform level, using
 * Camera2 from Lollipop on and Camera1 below it. If the first attempt has no context or fails, it
 * is tried again on the next capture request. Each capturer created is added to videoCapturers and
 * removed in onVideoCapturerDisposed, and the other operations expect exactly one to be present.
 * Capture size and rate come from the default video format set in the constructor.
 */
package com.calvofen.sdk.media.camera;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.utils.VideoCapturerBundle;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.services.media.DefaultVideoAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

public class CameraCapturerProvider extends VideoCapturerProvider {

    /**
     * Holds the capturers handed out and not yet disposed. createVideoCapturer adds to it, and
     * onVideoCapturerDisposed or clear removes from it.
     */
    @NonNull
    private final ArrayList<VideoCapturer> videoCapturers = new ArrayList<>();

    @NonNull
    private final CameraVideoCapturer.CameraEventsHandler cameraListener;

    //use a weak reference to avoid memory leak
    @NonNull
    private final WeakReference<Context> weakContext;

    /**
     * Null when no context was available or construction threw IllegalArgumentException;
     * createVideoCapturer then tries again.
     */
    @Nullable
    private CameraEnumeratorInterface cameraEnumerator;

    @NonNull
    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());

    public CameraCapturerProvider(@NonNull Context context) {
        super();

        this.weakContext = new WeakReference<>(context);
        cameraListener = new CameraListenerStopOnError();
        DefaultVideoAdapter.VideoFormat format = DefaultVideoAdapter.DEFAULT;
        // constraints is inherited, and every bundle this provider returns reuses this width,
        // height and rate.
        constraints = new Constraints(format.width, format.height, format.fps);
        initializeCameraEnumerator(context);
    }

    @Nullable
    @Override
    public VideoCapturerBundle createVideoCapturer(@Nullable String optionalName) {
        if (null == cameraEnumerator) {
            initializeCameraEnumerator(weakContext.get());
            // With still no enumerator, a bundle with a null capturer is returned rather than
            // null, so callers still get the constraints; nothing is tracked.
            if (null == cameraEnumerator)
                return new VideoCapturerBundle(null, constraints.width, constraints.height, constraints.frameRate);
        }

        String name = optionalName;
        if (null == name)
            // First, try to find front facing camera
            name = cameraEnumerator.getNameOfFrontFacingDevice();

        // Front facing camera not found, try something else
        if (null == name)
            name = cameraEnumerator.getNameOfBackFacingDevice();

        // If both lookups found nothing, name is still null when it reaches createCapturer.
        VideoCapturerBundle bundle = new VideoCapturerBundle(cameraEnumerator.createCapturer(name,
                cameraListener), constraints.width, constraints.height, constraints.frameRate);

        if (null != bundle.videoCapturer) this.videoCapturers.add(bundle.videoCapturer);

        return bundle;
    }

    @NonNull
    @Override
    public void onVideoCapturerDisposed(@NonNull VideoCapturer videoCapturer) {
        this.videoCapturers.remove(videoCapturer);
    }

    public boolean changeCaptureFormat(int width, int height, int frameRate) {
        // Returns false with zero or several capturers. With exactly one it returns true, even if
        // that capturer is not a CameraVideoCapturer and nothing changed.
        if (videoCapturers.size() == 0)
            return false;

        if (videoCapturers.size() > 1) {
            logger.d("switchCamera: error, expected size = 1");
            return false;
        }

        for (VideoCapturer capturer : videoCapturers) {
            if (capturer instanceof CameraVideoCapturer) {
                CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) capturer;
                cameraVideoCapturer.changeCaptureFormat(width, height, frameRate);
            }
        }

        return true;
    }

    public String getCurrentCapturerName() {
        for (VideoCapturer capturer : videoCapturers) {
            if (capturer instanceof CameraVideoCapturer) {
                CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) capturer;
                return cameraVideoCapturer.getCameraName();
            }
        }

        // Returns an empty string, not null, when no camera capturer is tracked.
        return "";
    }

    public void clear() {
        this.videoCapturers.clear();
    }

    public void switchCamera(@Nullable CameraVideoCapturer.CameraSwitchHandler handler) {
        if (videoCapturers.size() == 0) {
            if (null != handler)
                handler.onCameraSwitchError("No known capturer");
        } else {
            if (videoCapturers.size() > 1)
                logger.d("switchCamera: error, expected size = 1");

            for (VideoCapturer capturer : videoCapturers) {
                if (capturer instanceof CameraVideoCapturer) {
                    CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) capturer;
                    cameraVideoCapturer.switchCamera(handler);
                    // Clearing handler after the first switch lets only that capturer report back
                    // to the caller; any further capturers switch without a callback.
                    handler = null;
                }
            }
        }
    }

    private void initializeCameraEnumerator(@Nullable Context context) {
        // Does nothing without a context and never replaces an existing enumerator, so it is cheap
        // to call repeatedly.
        if (null == context || null != cameraEnumerator) return;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraEnumerator = new Camera2Enumerator(context);
            } else {
                cameraEnumerator = new Camera1Enumerator(context);
            }
        } catch (IllegalArgumentException exception) {
            logger.e("initializeCameraEnumerator", exception);
            cameraEnumerator = null;
        }
    }
}
