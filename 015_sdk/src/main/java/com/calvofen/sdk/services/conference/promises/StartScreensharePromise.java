/*
 * Starts sharing the screen in the current conference and exposes the outcome as a Promise. The
 * executor checks in order: a media engine exists, the local user is in a conference, and no share
 * is already on. Only then does it start a local screen capturer, mark the share as on and ask the
 * server to start it. A server answer is turned into a media answer through createMediaAnswer. A
 * server error stops the capturer, clears the flag and posts a negative
 * StartScreenShareAnswerEvent before rejecting.
 */
package com.calvofen.sdk.services.conference.promises;

import android.content.Intent;
import android.media.projection.MediaProjection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.sdk.StartScreenShareAnswerEvent;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiScreenShare;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.screenshare.ScreenCapturerForegroundAndroid;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.VideoCapturer;

import retrofit2.Call;

/**
 * Starts a screen share from the media projection the user granted. The capturer keeps the
 * screen capture service in the foreground while it runs. Repeated calls while sharing resolve true
 * without a new capturer or request.
 */
public class StartScreensharePromise extends AbstractPromiseable<Boolean, IRestApiScreenShare> {

    /**
     * Frames per second asked from the screen capturer.
     */
    private static final int SCREEN_SHARE_FRAME_RATE = 15;

    /**
     * Result data of the media projection permission request. It is handed unchanged to each
     * capturer this promise creates.
     */
    @NonNull
    private final Intent mediaProjectionPermissionResultData;
    /**
     * Capture width, passed to startScreenCapturer with the height and SCREEN_SHARE_FRAME_RATE.
     */
    private final int width;
    private final int height;

    public StartScreensharePromise(@NonNull ConferenceService conferenceService,
                                   @NonNull MediaDeviceService mediaDeviceService,
                                   @Nullable IRestApiScreenShare apiService,
                                   @Nullable ConferenceInformation information,
                                   @NonNull EventBus eventBus,
                                   @NonNull Intent mediaProjectionPermissionResultData,
                                   int width,
                                   int height) {
        super(conferenceService, mediaDeviceService, apiService, information, eventBus);
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.width = width;
        this.height = height;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiScreenShare api) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            ConferenceInformation information = getInformation();
            // Checked first, so without an engine the promise rejects before the conference state
            // is looked at and no capture is stopped.
            MediaSDK media = getMedia();
            if (null == media) {
                Promise.reject(solver, new MediaEngineException("Invalid media session"));
                return;
            }

            // Outside a conference, any running screen capture is stopped before rejecting.
            if (null == information || !getParent().isInConference()) {
                media.stopScreenCapturer();
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            // Read before the screen share check, but used only by the server request.
            String conferenceId = information.getConference().getId();

            // Already sharing: nothing new is created.
            if (information.isScreenShareOn()) {
                solver.resolve(true);
                return;
            }

            // A new capturer is built per call that reaches this point.
            VideoCapturer capturer = new ScreenCapturerForegroundAndroid(mediaProjectionPermissionResultData,
                    new MediaProjection.Callback() {
                        @Override
                        public void onStop() {
                            // The projection callback only logs. It neither stops the capturer nor
                            // clears the screen share flag.
                            log("the media projection of the screen share stopped");
                        }
                    });

            // When the local capture cannot start, the flag stays off and no request is sent.
            if (!media.startScreenCapturer(capturer, width, height, SCREEN_SHARE_FRAME_RATE)) {
                Promise.reject(solver, new MediaEngineException("Could not initiate screenshare"));
                return;
            }

            // The flag is set before the request so that overlapping calls return early. The error
            // path clears it again.
            information.setScreenShareOn(true);

            // The server is asked only after local capture is already running.
            Call<MediaResponse> call = api.startScreenShare(conferenceId);
            HttpHelper.promise(call, ServerErrorOrigin.START_SCREENSHARE)
                    .then((ThenVoid<HttpHelper.HttpAnswer<MediaResponse>>) answer -> {
                        MediaResponse object = answer.object;
                        // The participant id, description, candidates and state from the server
                        // answer go to createMediaAnswer, and its result resolves the promise.
                        solver.resolve(createMediaAnswer(object.participantId,
                                object.description,
                                object.candidates,
                                object.state));
                    })
                    .error(error -> {
                        // Undo in reverse: stop capture, clear the flag, then tell listeners the
                        // share did not start.
                        media.stopScreenCapturer();
                        information.setScreenShareOn(false);
                        getEventBus().post(new StartScreenShareAnswerEvent(false));
                        // The original HttpHelper error is passed on after cleanup, so callers see
                        // the server error and not a local one.
                        solver.reject(error);
                    });
        });
    }
}
