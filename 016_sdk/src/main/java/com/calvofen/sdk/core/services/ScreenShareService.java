/*
 * Drives the screen-capture permission flow and starts or stops sharing through the conference
 * service. A caller posts RequestScreenSharePermissionEvent with sendRequestStartScreenShare. A
 * listener then calls sendUserPermissionRequest to open the system capture prompt. The host
 * activity forwards its result to onActivityResult, and consumeRightsToScreenShare starts sharing
 * with the stored grant. The capture size comes from setScreenSizeInformation, which can be filled
 * from getScreenSize and getScreenSizeScaled, and falls back to 640x480; the grant intent and the
 * size are instance state kept between these calls.
 */
package com.calvofen.sdk.core.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.calvofen.sdk.core.AbstractCalvofenService;
import com.calvofen.sdk.core.CalvofenSdkTemplate;
import com.calvofen.sdk.core.abs.ConferenceService;
import com.calvofen.sdk.core.services.holder.ServiceProviderHolder;
import com.calvofen.sdk.utils.annotate;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.Solver;

@annotate
public class ScreenShareService extends AbstractCalvofenService {
    /**
     * Capture size used by startScreenShare until setScreenSizeInformation supplies a point.
     */
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    private final static String TAG = ScreenShareService.class.getSimpleName();
    /**
     * Request code given to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 672;
    private CalvofenSdkTemplate mInstance;

    /**
     * Set only together with mLastData when the prompt is accepted; consumeRightsToScreenShare
     * needs both before it acts.
     */
    private int mLastResultCode;
    @Nullable
    private Intent mLastData;
    @Nullable
    private Point mLastPoint;

    public ScreenShareService(@NonNull CalvofenSdkTemplate instance) {
        super(instance, ServiceProviderHolder.DEFAULT);
        mInstance = instance;
    }

    public void toggleScreenShare() {
        mInstance.getConferenceService().toggleScreenShare();
    }

    public Promise<Boolean> startScreenShare(@NonNull Intent data) {
        ConferenceService conference = mInstance.getConferenceService();

        int width = DEFAULT_WIDTH;
        int height = DEFAULT_HEIGHT;

        // A stored point replaces both defaults at once, e.g. after setScreenSizeInformation(new
        // Point(270, 480)) sharing starts at 270x480.
        if (null != mLastPoint) {
            width = mLastPoint.x;
            height = mLastPoint.y;
        }

        return conference.startScreenShare(data, width, height);
    }

    public Promise<Boolean> stopScreenShare() {
        ConferenceService conference = mInstance.getConferenceService();

        return conference.stopScreenShare();
    }

    public ScreenShareService setScreenSizeInformation(@NonNull Point point) {
        mLastPoint = point;
        return this;
    }

    public void sendRequestStartScreenShare() {
        getEventBus().post(new RequestScreenSharePermissionEvent());
    }

    public boolean sendUserPermissionRequest(@NonNull Activity activity) {
        // Below API 21 MediaProjectionManager does not exist, so no prompt is shown and false
        // tells the caller that no activity result will arrive.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            MediaProjectionManager mgr = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = mgr.createScreenCaptureIntent();

            activity.startActivityForResult(captureIntent, REQUEST_SCREEN_CAPTURE);

            return true;
        }

        return false;
    }

    public void consumeRightsToScreenShare() {
        // Starts only after an accepted prompt, and the promise outcome is only logged, so a
        // failed start is not reported back to the caller.
        if (mLastResultCode == Activity.RESULT_OK && null != mLastData) {
            startScreenShare(mLastData)
                    .then(new PromiseExec<Boolean, Object>() {
                        @Override
                        public void onCall(@Nullable Boolean result, @NonNull Solver<Object> solver) {
                            Log.d(TAG, "onCall: starting screen share");
                        }
                    })
                    .error(new ErrorPromise() {
                        @Override
                        public void onError(@NonNull Throwable error) {
                            Log.d(TAG, "onError: error while starting screen share");
                            error.printStackTrace();
                        }
                    });

            //consume only once
            mLastData = null;
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;

        // Returns true only for an accepted capture prompt. A declined prompt notifies the
        // conference service, and results for other request codes are left alone and return false.
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            if (Activity.RESULT_OK == resultCode) {
                mLastResultCode = resultCode;
                mLastData = data;

                result = true;
            } else {
                mInstance.getConferenceService().onUserCanceledScreenShare();
            }
        }

        return result;
    }

    public static class RequestScreenSharePermissionEvent {
    }

    @NonNull
    public Point getScreenSize(@NonNull Context context) {
        Point point = new Point();

        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // If no window manager is returned, the point stays at 0x0.
        if (null != window) {
            Display display = window.getDefaultDisplay();
            display.getSize(point);
        }

        return point;
    }

    @NonNull
    public Point getScreenSizeScaled(@NonNull Point screen_size, int height) {
        Point new_point = new Point(screen_size);
        int width = screen_size.x;
        int h = screen_size.y;

        // Keeps the aspect ratio while forcing the height, e.g. for a 1080x1920 screen and height
        // 480, x = 1080*480/1920 = 270. A source height of zero or less returns an unchanged copy.
        if (h > 0) {
            new_point.y = height;
            new_point.x = (int) ((width * height * 1f) / h);
        }

        return new_point;
    }
}
