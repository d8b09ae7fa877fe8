package com.calvofen.sdk.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.WindowManager;

import com.calvofen.sdk.AbstractCalvofenService;
import com.calvofen.sdk.CalvofenSdk;
import com.calvofen.sdk.network.endpoints.IRestApiScreenShare;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.promises.StartScreensharePromise;
import com.calvofen.sdk.services.conference.promises.StopScreenSharePromise;
import com.calvofen.sdk.services.holder.ServiceProviderHolder;
import com.calvofen.sdk.services.screenshare.RequestScreenSharePermissionEvent;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.NoDocumentation;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.Solver;

/**
 * Permission flow: sendRequestStartScreenShare posts an event, then sendUserPermissionRequest asks
 * the user. onActivityResult stores a grant and consumeRightsToScreenShare starts the share with
 * it.
 */
@Annotate
public class ScreenShareService extends AbstractCalvofenService<IRestApiScreenShare> {

    /**
     * onActivityResult ignores results carrying any other request code and returns false for them.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 672;
    private static final String TAG = ScreenShareService.class.getSimpleName();
    /**
     * Used only when setScreenSizeInformation was never called.
     */
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    private int mLastResultCode;
    @Nullable
    private Point mLastPoint;
    @Nullable
    private Intent mLastData;

    @NoDocumentation
    public ScreenShareService(@NonNull CalvofenSdk instance) {
        super(instance,
                new ServiceProviderHolder.Builder()
                        .setRetrofit(instance.getRetrofit())
                        .setService(IRestApiScreenShare.class)
                        .setEventBus(instance.getEventBus())
                        .setClient(instance.getClient())
                        .build());
    }

    @Deprecated
    @NoDocumentation
    public void toggleScreenShare() {
        if (isScreenShareOn()) {
            stopScreenShare()
                    .then(new PromiseExec<Boolean, Object>() {
                        @Override
                        public void onCall(@Nullable Boolean result, @NonNull Solver<Object> solver) {
                            Log.d(TAG, "onSuccess: toggleScreenShare " + result);
                        }
                    })
                    .error(manageError());
        } else {
            // When screen share is off, this only posts the permission request event. Capture
            // starts later through the permission flow.
            CalvofenSdk.screenShare().sendRequestStartScreenShare();
        }
    }

    /**
     * Start the screenshare process
     *
     * @param data the data provided as a result of the query for permissions
     * @return the promise to be resolved
     */
    @NonNull
    public Promise<Boolean> startScreenShare(@NonNull Intent data) {
        CalvofenSdk.conference();
        int width = DEFAULT_WIDTH;
        int height = DEFAULT_HEIGHT;

        // A stored size replaces both defaults as a whole, including zero values.
        if (null != mLastPoint) {
            width = mLastPoint.x;
            height = mLastPoint.y;
        }

        return new StartScreensharePromise(
                CalvofenSdk.conference(),
                CalvofenSdk.mediaDevice(),
                getService(),
                CalvofenSdk.conference().getCurrentConference(),
                getEventBus(),
                data, width, height)
                .createPromise();
    }

    public Promise<Boolean> stopScreenShare() {
        return new StopScreenSharePromise(
                CalvofenSdk.conference(),
                CalvofenSdk.mediaDevice(),
                getService(),
                CalvofenSdk.conference().getCurrentConference(),
                getEventBus())
                .createPromise();
    }

    /**
     * Sets the last screen size as information for the screen broadcast process
     *
     * @param size the size
     * @return this service
     */
    public ScreenShareService setScreenSizeInformation(@NonNull Point size) {
        mLastPoint = size;

        return this;
    }

    /**
     * Send a request to start the screenshare by posting a {@link RequestScreenSharePermissionEvent}
     * on the event bus.
     */
    public void sendRequestStartScreenShare() {
        getEventBus().post(new RequestScreenSharePermissionEvent());
    }


    /**
     * Start the process of sharing your screen by asking the user for the screen capture permission.
     * <b>The parent activity must override {@link Activity#onActivityResult(int, int, Intent)}</b>
     * and forward the result to {@link #onActivityResult(int, int, Intent)}
     *
     * @param activity the activity used to start the permission request
     * @return true if the request was started, false if the device does not support it
     */
    public boolean sendUserPermissionRequest(@NonNull Activity activity) {
        // MediaProjection needs API 21. Older devices get false and no request is started.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent requestShareIntent = mediaProjectionManager.createScreenCaptureIntent();
            activity.startActivityForResult(requestShareIntent, REQUEST_SCREEN_CAPTURE);
            return true;
        }

        return false;
    }

    public void consumeRightsToScreenShare() {
        // Only a granted result with pending data starts a share. The data is cleared afterwards
        // so one grant cannot start two shares.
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
            //we consume and empty the last data
            mLastData = null;
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // True only for a granted capture request. A refusal notifies the conference service and
        // returns false.
        if (requestCode == REQUEST_SCREEN_CAPTURE) {

            if (Activity.RESULT_OK == resultCode) {
                //keep the granted result to start the screen share later

                mLastResultCode = resultCode;
                mLastData = data;

                return true;
            } else {
                /*
                 * the user canceled the screen share request
                 */
                CalvofenSdk.conference().onUserCanceledScreenShare();
            }
        }

        return false;
    }

    @NonNull
    public Point getScreenSize(@NonNull Context context) {
        Point out = new Point();

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Without a WindowManager the result stays at 0 by 0.
        if (null != manager) {
            manager.getDefaultDisplay().getSize(out);
        }

        return out;
    }

    @NonNull
    public Point getScreenSizeScaled(@NonNull Point input, int scale) {
        Point out = new Point(input);
        int x = input.x;
        int y = input.y;

        // A height of zero or less returns an unchanged copy and avoids dividing by zero.
        if (0 < y) {
            out.y = scale;
            out.x = (int) (x * scale * 1f / y);
        }

        return out;
    }

    /**
     * Returns false when there is no current conference.
     */
    private boolean isScreenShareOn() {
        ConferenceInformation information = CalvofenSdk.conference().getCurrentConference();
        return null != information && information.isScreenShareOn();
    }

}
