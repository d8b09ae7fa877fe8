/*
 * Starts sharing the screen through a capturer supplied by a VideoCapturerProvider and registers
 * the share with the server. createPromise validates the media engine and the conference state,
 * starts local screen capture and sets the information's screen-share flag. It then calls the
 * screen-share endpoint and hands the server response to the inherited createMediaAnswer. A failed
 * request undoes the local capture and the flag, and posts a StartScreenShareAnswerEvent carrying
 * false.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.utils.VideoCapturerBundle;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.promise.Promise;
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
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class StartCustomScreensharePromise extends AbstractPromiseable<Boolean, IRestApiScreenShare> {

    private static final String TAG = StartCustomScreensharePromise.class.getSimpleName();

    private final VideoCapturerProvider videoCapturerProvider;

    public StartCustomScreensharePromise(@NonNull ConferenceService conferenceService,
                                         @NonNull MediaDeviceService mediaDeviceService,
                                         @Nullable IRestApiScreenShare apiService,
                                         @Nullable ConferenceInformation information,
                                         @NonNull EventBus eventBus,
                                         @NonNull VideoCapturerProvider videoCapturerProvider) {
        super(conferenceService, mediaDeviceService, apiService, information, eventBus);
        this.videoCapturerProvider = videoCapturerProvider;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiScreenShare api) {
        return new Promise<Boolean>((solver) -> {
            ConferenceInformation information = getInformation();
            MediaSDK media = getMedia();
            if (null == media) {
                Promise.reject(solver, new MediaEngineException("Invalid media session"));
                return;
            }

            // Outside a conference, any running video and screen capture is stopped before
            // rejecting, so no capture is left running without a conference.
            if (null == information || !getParent().isInConference()) {
                media.stopVideo();
                media.stopScreenCapturer();
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            String conferenceId = information.getConference().getId();

            // A share already marked on resolves true at once, with no new capturer and no server
            // call.
            if (information.isScreenShareOn()) {
                solver.resolve(true);
                return;
            }

            // The bundle carries the capturer together with the width, height and frame rate that
            // are used to start capture.
            VideoCapturerBundle videoCapturerBundle = videoCapturerProvider.createVideoCapturer(null);

            boolean result = getMedia().startScreenCapturer(
                    videoCapturerBundle.videoCapturer,
                    videoCapturerBundle.width,
                    videoCapturerBundle.height,
                    videoCapturerBundle.frameRate);

            // When capture fails to start, the capturer goes back to the provider for disposal.
            // The flag is still off and no request is made.
            if (!result) {
                Promise.reject(solver, new MediaEngineException("Could not initiate screenshare"));
                if (null != videoCapturerBundle.videoCapturer) {
                    videoCapturerProvider.onVideoCapturerDisposed(videoCapturerBundle.videoCapturer);
                }
                return;
            }

            // Set before the request, so a second call made while this one is pending hits the
            // already-on check and resolves true; the error handler clears it again.
            information.setScreenShareOn(true);

            Call<MediaResponse> call = api.startScreenShare(conferenceId);
            HttpHelper.promise(call, ServerErrorOrigin.START_SCREENSHARE)
                    .then((answer) -> {
                        MediaResponse object = answer.object;
                        Promise<Boolean> screenshareBooleanPromise = createMediaAnswer(
                                object.participantId,
                                object.description,
                                object.candidates,
                                object.state
                        );

                        // The solver receives the media answer promise itself rather than a plain
                        // boolean.
                        solver.resolve(screenshareBooleanPromise);
                    })
                    .error((error) -> {
                        // Undoes the local start: capture stops, the flag clears, and listeners
                        // get a negative StartScreenShareAnswerEvent before the caller sees the
                        // rejection.
                        media.stopScreenCapturer();
                        information.setScreenShareOn(false);
                        getEventBus().post(new StartScreenShareAnswerEvent(false));
                        solver.reject(error);
                    });
        });
    }
}
