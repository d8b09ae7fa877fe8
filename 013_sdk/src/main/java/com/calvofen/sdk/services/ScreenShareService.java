/*
 * Drives screen sharing for the current conference, from the Android capture-permission request to
 * starting and stopping the share. The usual order is sendRequestStartScreenShare, which posts an
 * event for the app, then sendUserPermissionRequest from an Activity, then onActivityResult to
 * store the granted Intent, then consumeRightsToScreenShare, which passes that Intent to
 * startScreenShare. The capture size comes from mLastPoint, set from the screen at construction or
 * on request, with 640x480 used when it is absent. Start and stop each build a one-shot promise
 * object around the conference and media services, the screen-share endpoint and the event bus.
 */
package com.calvofen.sdk.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.network.endpoints.IRestApiScreenShare;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.promises.StartCustomScreensharePromise;
import com.calvofen.sdk.services.conference.promises.StartScreensharePromise;
import com.calvofen.sdk.services.conference.promises.StopScreenSharePromise;
import com.calvofen.sdk.services.screenshare.RequestScreenSharePermissionEvent;
import com.calvofen.sdk.utils.DeprecatedSince;
import com.calvofen.sdk.utils.ScreenHelper;

public class ScreenShareService extends AbstractCalvofenService {

    private static final CalvofenLogger Logger = new CalvofenLogger(ScreenShareService.class.getSimpleName());

    /**
     * Request code used to launch the capture intent and to recognise its result in
     * onActivityResult.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 672;

    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    /**
     * mLastResultCode and mLastData hold the latest granted capture result until
     * consumeRightsToScreenShare uses it.
     */
    private int mLastResultCode;
    private @Nullable
    Intent mLastData;
    private @Nullable
    Point mLastPoint;

    public ScreenShareService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);

        // A failure to read the screen size is only printed, leaving mLastPoint null so
        // startScreenShare falls back to the defaults.
        try {
            Point size = ScreenHelper.getScreenSize(instance.getApplicationContext());
            setScreenSizeInformation(size);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    @DeprecatedSince("3.6")
    public void toggleScreenShare() {
        //take the current conference to check
        if (isScreenShareOn()) {
            stopScreenShare().then((result, solver) -> {
                        Logger.d("onSuccess: toggleScreenShare " + result);
                    })
                    .error(manageError());
        } else {
            sendRequestStartScreenShare();
        }
    }

    @NonNull
    public Promise<Boolean> startCustomScreenShare(@NonNull VideoCapturerProvider provider) {

        return new StartCustomScreensharePromise(
                CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiScreenShare.class),
                CalvofenSDK.conference().getCurrentConference(),
                getEventBus(),
                provider).createPromise();
    }

    @NonNull
    public Promise<Boolean> startScreenShare(@NonNull final Intent intent) {
        int x = DEFAULT_WIDTH;
        int y = DEFAULT_HEIGHT;
        // Uses the last recorded size, else the 640x480 defaults.
        if (null != mLastPoint) {
            x = mLastPoint.x;
            y = mLastPoint.y;
        }
        return new StartScreensharePromise(
                CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiScreenShare.class),
                CalvofenSDK.conference().getCurrentConference(),
                getEventBus(),
                intent, x, y).createPromise();
    }

    @NonNull
    public Promise<Boolean> stopScreenShare() {
        return new StopScreenSharePromise(
                CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiScreenShare.class),
                CalvofenSDK.conference().getCurrentConference(),
                getEventBus()).createPromise();
    }

    public ScreenShareService setScreenSizeInformation(@NonNull Point point) {
        Logger.d("sendUserPermissionRequest: set the screenshare dimension to "
                + point.x + "x" + point.y);
        mLastPoint = point;
        return this;
    }

    public void sendRequestStartScreenShare() {
        getEventBus().post(new RequestScreenSharePermissionEvent());
    }

    public boolean sendUserPermissionRequest(@NonNull Activity activity) {
        return sendUserPermissionRequest(activity, false);
    }

    public boolean sendUserPermissionRequest(@NonNull Activity activity,
                                                    boolean full_quality) {
        if(full_quality) {
            // Squares the size to its larger side, so 1080x1920 becomes 1920x1920, replacing any
            // size stored before.
            Point info = ScreenHelper.getScreenSize(activity);
            if(info.x > info.y)
                info.y = info.x;
            else info.x = info.y;
            //throw away the current resolution if it was already set
            setScreenSizeInformation(info);
        }

        // Media projection exists from Lollipop on; on older versions nothing is launched and
        // false is returned.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            MediaProjectionManager projectionManager
                    = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent intent = projectionManager.createScreenCaptureIntent();
            activity.startActivityForResult(intent, REQUEST_SCREEN_CAPTURE);
            return true;
        } else {
            return false;
        }
    }

    public void consumeRightsToScreenShare() {
        // Clears mLastData after starting, so one granted result starts at most one share; the
        // result code is not reset, but the null data blocks a repeat.
        if (mLastResultCode == Activity.RESULT_OK && null != mLastData) {
            startScreenShare(mLastData).then((result, solver) -> {
                Logger.d("onCall: starting screen share");
            }).error(Throwable::printStackTrace);
            mLastData = null;
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
        // Results for other request codes are ignored and return false; a refused capture notifies
        // the conference service of the cancellation.
        if (requestCode == ScreenShareService.REQUEST_SCREEN_CAPTURE) {
            if (Activity.RESULT_OK == resultCode) {
                this.mLastResultCode = resultCode;
                this.mLastData = data;
                return true;
            }

            CalvofenSDK.conference().onParticipantCanceledScreenShare();
        }

        return false;
    }

    public @NonNull
    Point getScreenSize(@NonNull Context context) {

        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // If the window service is unavailable the returned point stays 0x0.
        if (null != wm) {
            wm.getDefaultDisplay().getSize(size);
        }
        return size;
    }

    /*
    * compute a size with the given height, keeping the screen ratio
    */
    public @NonNull
    Point getScreenSizeScaled(@NonNull Point screen_size, int height ) {
        Point size = new Point(screen_size);

        int width = screen_size.x;
        int screen_height = screen_size.y;
        // For example, a 1920x1080 screen scaled to height 720 gives width 1920*720/1080 = 1280; a
        // non-positive screen height returns an unchanged copy.
        if (screen_height > 0) {
            size.y = height;
            size.x = (int) ((width * height * 1.0f) / screen_height);
        }
        return size;
    }


    /**
     * False when no conference is current.
     */
    private boolean isScreenShareOn() {
        ConferenceInformation current = CalvofenSDK.conference().getCurrentConference();
        return null != current && current.isScreenShareOn();
    }
}
