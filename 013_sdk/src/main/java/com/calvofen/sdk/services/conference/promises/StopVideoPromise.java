/*
 * Stops the local participant's video, both locally and on the server, while moving the
 * conference's video state from STARTED through STOPPING to STOPPED. createPromise requires a
 * media engine. When conference information exists, it also requires the video state to be
 * STARTED, so a second stop while one is pending is rejected. Local video is stopped before the
 * in-conference check; then the request flag is cleared, the state is set to STOPPING and
 * stopMedia is sent for the session's participant id. Both the success chain and the error handler
 * stop the media again and set STOPPED, so the state does not stay at STOPPING once the server has
 * answered.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.sdk.StopVideoAnswerEvent;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class StopVideoPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {
    @NonNull
    private static final CalvofenLogger Logger = new CalvofenLogger(StopVideoPromise.class.getSimpleName());
    @NonNull
    private final ConferenceInformationHolder conferenceInformationHolder;
    @NonNull
    private final SessionService sessionService;

    public StopVideoPromise(@NonNull final ConferenceService parent,
                            @NonNull SessionService sessionService,
                            @NonNull MediaDeviceService mediaDeviceService,
                            @Nullable IRestApiAudioVideo provider,
                            @Nullable ConferenceInformation information,
                            @NonNull EventBus eventBus,
                            @NonNull ConferenceInformationHolder conferenceInformationHolder) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
        this.sessionService = sessionService;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiAudioVideo iRestApi) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            log("stoppping video");
            MediaSDK media = getMedia();
            ConferenceInformation information = getInformation();

            // Without a media engine nothing can be stopped, so this rejects before any state is
            // read or changed.
            if (null == media) {
                Logger.d("stopVideo: media is null");
                Promise.reject(solver, new MediaEngineException("media is null"));
                return;
            }

            // Example: a first call moves the state to STOPPING, and a second call made before the
            // server answers finds STOPPING, not STARTED, and rejects here. When information is
            // null this check is skipped and the flow goes on to stop local video.
            if (null != information && !MediaState.STARTED.equals(information.getVideoState())) {
                log("stopping video failed : maybe already in some...");
                Promise.reject(solver, new IllegalStateException("can not stop video, pending ?"));
                return;
            }

            // Local video stops before the conference check, so a stop requested outside a
            // conference still halts local video even though the promise then rejects.
            media.stopVideo();

            if (null == information || !getParent().isInConference()) {
                Logger.d("stopVideo: not in conf");
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            // The flag is cleared and the state set to STOPPING before the request, so the STARTED
            // check above rejects any overlapping stop until the server answers.
            information.setRequestedOwnVideo(false);
            conferenceInformationHolder.setVideoState(information, MediaState.STOPPING, getEventBus());

            final String conferenceId = information.getConference().getId();
            // The session's participant id targets the local participant. The flags (true, false)
            // match the remote video stop.
            Call<MediaResponse> stopVideo = iRestApi.stopMedia(conferenceId,
                    sessionService.getParticipantId(),
                    new IRestApiAudioVideo.MediaBody(true, false));

            // do not translate exception here (!)
            HttpHelper.promise(stopVideo, ServerErrorOrigin.STOP_VIDEO)
                    .then((ThenPromise<HttpHelper.HttpAnswer<MediaResponse>, Boolean>) value -> {
                        MediaResponse object = value.object;

                        // The success path repeats the local stop and the flag reset done before
                        // the request, then posts StopVideoAnswerEvent(true).
                        media.stopVideo();
                        information.setRequestedOwnVideo(false);

                        StopVideoAnswerEvent event = new StopVideoAnswerEvent(true);
                        getEventBus().post(event);

                        // The returned media answer becomes the Boolean passed to the next then,
                        // which sets STOPPED and resolves with that value.
                        return createMediaAnswer(object.participantId,
                                object.description,
                                object.candidates,
                                object.state);

                    })
                    .then((ThenVoid<Boolean>) aBoolean -> {
                        conferenceInformationHolder.setVideoState(information, MediaState.STOPPED, getEventBus());
                        solver.resolve(aBoolean);
                    })
                    .error(error -> {
                        // On failure the video is still treated as stopped: local media is stopped
                        // and the state set to STOPPED before rejecting, and no answer event is
                        // posted.
                        media.stopVideo();
                        conferenceInformationHolder.setVideoState(information, MediaState.STOPPED, getEventBus());

                        solver.reject(error);
                    });
        });
    }
}
