/*
 * Starts the local participant's audio in the current conference and resolves with the outcome of
 * the media negotiation. createPromise first checks the media engine, the conference information
 * and the audio state. It then marks audio STARTING, starts local capture and asks the server to
 * start audio for the session participant, passing the returned description and candidates to the
 * inherited createMediaAnswer. When that answer arrives and the state is still STARTING, audio
 * becomes STARTED and the stream wrapper is told. A local start failure and errors in the HTTP
 * chain both go through error, which puts the state back to STOPPED and stops local audio.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.exceptions.ConferencePermissionException;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.stream.FakeMediaStreamWrapper;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class StartAudioPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {

    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());
    /**
     * The session's own participant, looked up once when the promise is built. It is null when the
     * session has no participant id or the conference service finds no match, and then the stream
     * wrapper is not notified.
     */
    @Nullable
    private final Participant participant;
    @NonNull
    private final ConferenceInformationHolder conferenceInformationHolder;
    @NonNull
    private final FakeMediaStreamWrapper mediaStreamWrapper;

    public StartAudioPromise(@NonNull ConferenceService conferenceService,
                             @NonNull SessionService sessionService,
                             @NonNull MediaDeviceService mediaDeviceService,
                             @Nullable IRestApiAudioVideo apiService,
                             @Nullable ConferenceInformation information,
                             @NonNull EventBus eventBus,
                             @NonNull ConferenceInformationHolder conferenceInformationHolder,
                             @NonNull FakeMediaStreamWrapper mediaStreamWrapper) {

        super(conferenceService, mediaDeviceService, apiService, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
        this.mediaStreamWrapper = mediaStreamWrapper;

        // Opt stops the chain at the first null, so a missing id skips the lookup and leaves
        // participant null.
        this.participant = Opt.of(sessionService.getParticipantId())
                .then(conferenceService::findParticipantById)
                .orNull();
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiAudioVideo api) {
        return new Promise<>((solver) -> {

            ConferenceInformation information = getInformation();
            MediaSDK mediaSDK = getMedia();

            log("starting audio");

            if (null == mediaSDK) {
                logger.d("startAudio: media is null");
                Promise.reject(solver, new MediaEngineException("Media is null, invalid state"));
                return;
            }

            if (null == information) {
                logger.d("startAudio: information is null");
                Promise.reject(solver, new MediaEngineException("ConferenceInformation is null, invalid state"));
                return;
            }

            // Only STOPPED may start; STARTING or STARTED rejects, so a second call made while the
            // first is still negotiating fails instead of starting capture twice.
            if (!MediaState.STOPPED.equals(information.getAudioState())) {
                log("starting audio failed : maybe already in some...");
                Promise.reject(solver, new IllegalStateException("can not start audio, pending ?"));
                return;
            }

            // Listeners don't send audio, so this is a normal result of false rather than a
            // rejection, and the audio state is left untouched.
            if (ConferenceParticipantType.LISTENER.equals(information.getConferenceParticipantType())) {
                logger.d("startAudio: you are a listener, you can't start the audio");
                solver.resolve(false);
                return;
            }

            // STARTING is set before capture begins, and the last step checks for it, so a change
            // to the state while the request is pending is detected there.
            conferenceInformationHolder.setAudioState(information, MediaState.STARTING, getEventBus());

            try {
                mediaSDK.startAudio();
            } catch (MediaEngineException e) {
                // error both rolls the state back to STOPPED and rejects; returning here keeps the
                // server request from being sent.
                error(e, information, mediaSDK, solver);
                return;
            }

            // Read again from getInformation, falling back to an empty string when the conference
            // or its id is missing.
            final String conferenceId = Opt.of(getInformation())
                    .then(ConferenceInformation::getConference)
                    .then(Conference::getId)
                    .or("");

            // The same (false, true) body that StartRemoteAudioPromise sends for audio; the video
            // start sends (true, false).
            final IRestApiAudioVideo.MediaBody mediaBody = new IRestApiAudioVideo.MediaBody(false, true);
            Call<MediaResponse> mediaResponseCall =
                    api.startMedia(conferenceId, CalvofenSDK.session().getParticipantId(), mediaBody);

            HttpHelper.promise(mediaResponseCall, ServerErrorOrigin.START_AUDIO)
                    .then((ThenPromise<HttpHelper.HttpAnswer<MediaResponse>, Boolean>) result -> {
                        MediaResponse object = result.object;

                        // A response without a session description cannot be answered, so the
                        // chain is rejected with an abort message.
                        if (null == object.description)
                            return Promise.reject(new Throwable("Audio start operation aborted"));

                        return createMediaAnswer(object.participantId, object.description,
                                object.candidates, object.state);
                    })
                    .then((result) -> {
                        // If the state moved away from STARTING while the request and answer were
                        // pending, for example to STOPPED, audio is not marked started and a
                        // SEND_AUDIO ConferencePermissionException is thrown instead.
                        if (!information.getAudioState().equals(MediaState.STARTING)) {
                            throw new ConferencePermissionException(
                                    ConferencePermission.SEND_AUDIO
                            );
                        }

                        conferenceInformationHolder.setAudioState(information, MediaState.STARTED, getEventBus());

                        if (null != participant) {
                            log("started audio and forwarding to local stream manager");
                            // false tells the wrapper that this participant's audio is no longer
                            // stopped; error passes true.
                            mediaStreamWrapper.onParticipantUpdatedStoppedAudio(participant, false);
                        }

                        // Resolves with the value produced by createMediaAnswer rather than a
                        // fixed true.
                        solver.resolve(result);
                    }).error((error) -> error(error, information, mediaSDK, solver));
        });
    }

    /**
     * Shared failure path for a startAudio exception and for errors in the HTTP chain. It resets
     * the state, stops local audio, updates the stream wrapper and then rejects the caller.
     */
    private void error(@NonNull Throwable error,
                       ConferenceInformation information,
                       MediaSDK mediaSDK,
                       Solver<Boolean> solver) {
        conferenceInformationHolder.setAudioState(information, MediaState.STOPPED, getEventBus());

        try {
            // A failure to stop is only printed, so the original error still reaches the caller.
            mediaSDK.stopAudio();
        } catch (MediaEngineException e) {
            e.printStackTrace();
        }

        if (null != participant) {
            log("stopped audio and forwarding to local stream manager");
            mediaStreamWrapper.onParticipantUpdatedStoppedAudio(participant, true);
        }

        solver.reject(error);
    }
}
