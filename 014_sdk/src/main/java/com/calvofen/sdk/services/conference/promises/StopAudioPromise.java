/*
 * Stops local audio in the current conference. It needs media, conference information, a parent
 * that is in a conference and an audio state of STARTED. The local engine is stopped first, then
 * the state becomes STOPPING and the server is asked to stop media, and its answer is applied
 * through createMediaAnswer. Success and failure both end in STOPPED; success resolves with the
 * answer's result, failure rejects through the error helper.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.stream.FakeMediaStreamWrapper;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.services.media.MicrophoneState;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class StopAudioPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {
    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());

    /**
     * Every audio and mute state change goes through this holder together with the event bus.
     */
    @NonNull
    private final ConferenceInformationHolder conferenceInformationHolder;
    /**
     * Local participant, resolved once at construction; when null, the stream wrapper is not
     * notified.
     */
    @Nullable
    private final Participant participant;
    @NonNull
    private final FakeMediaStreamWrapper mediaStreamWrapper;

    public StopAudioPromise(@NonNull ConferenceService conferenceService,
                            @NonNull SessionService sessionService,
                            @NonNull MediaDeviceService mediaDeviceService,
                            @Nullable IRestApiAudioVideo restApiAudioVideo,
                            @Nullable ConferenceInformation information,
                            @NonNull EventBus bus,
                            @NonNull ConferenceInformationHolder conferenceInformationHolder,
                            @NonNull FakeMediaStreamWrapper mediaStreamWrapper) {
        super(conferenceService, mediaDeviceService, restApiAudioVideo, information, bus);

        this.conferenceInformationHolder = conferenceInformationHolder;
        this.mediaStreamWrapper = mediaStreamWrapper;

        this.participant = Opt.of(sessionService.getParticipantId())
                .then(conferenceService::findParticipantById)
                .orNull();
    }

    @NonNull
    @Override
    protected Promise<Boolean> createPromise(@NonNull IRestApiAudioVideo api) {
        return new Promise<>(solver ->
        {
            log("stoppping audio");

            MediaSDK media = getMedia();
            ConferenceInformation information = getInformation();

            if (null == media) {
                logger.d("stopAudio: media is null");
                Promise.reject(solver, new MediaEngineException("media is null"));
                return;
            }

            // Both a missing information object and a parent not in a conference give the same
            // NotInConferenceException.
            if (null == information || !getParent().isInConference()) {
                logger.d("stopAudio: not in conf");
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            // Only STARTED may stop; STOPPING from a call still pending, or STOPPED, is rejected.
            if (!(MediaState.STARTED.equals(information.getAudioState()))) {
                log("stopping audio failed : maybe already in some...");
                Promise.reject(solver, new IllegalStateException("can not stop audio, pending ?"));
                return;
            }

            // The engine stops before STOPPING is published. If it throws, the error helper sets
            // STOPPED and tries stopAudio once more.
            try {
                media.stopAudio();
            } catch (MediaEngineException e) {
                error(e, information, media, solver);
                return;
            }

            conferenceInformationHolder.setAudioState(information, MediaState.STOPPING, getEventBus());

            // Unlike the start path, the id is read directly from the conference, with no
            // empty-string fallback.
            String conferenceId = information.getConference().getId();

            // Participant id comes from CalvofenPreferences here, while the start path takes it
            // from the SDK session.
            final Call<MediaResponse> call = api.stopMedia(conferenceId, CalvofenPreferences.id()
                    , new IRestApiAudioVideo.MediaBody(false, true));

            HttpHelper.promise(call, ServerErrorOrigin.STOP_AUDIO)
                    .then(answer -> {
                final MediaResponse object = answer.object;
                // No description check here: the answer's fields go straight to createMediaAnswer.
                return createMediaAnswer(
                        object.participantId,
                        object.description,
                        object.candidates,
                        object.state
                );
            })
                    .then(result -> {
                conferenceInformationHolder.setAudioState(information, MediaState.STOPPED, getEventBus());
                conferenceInformationHolder.setMuteState(information, media.isMuted() ? MicrophoneState.MUTED : MicrophoneState.UNMUTED, getEventBus());

                if (null != participant) {
                    log("stopped audio and forwarding to local stream manager");
                    // true tells the wrapper that the participant's audio is stopped.
                    mediaStreamWrapper.onParticipantUpdatedStoppedAudio(participant, true);
                }

                solver.resolve(result);
            })
                    .error(error -> error(error, information, media, solver));
        });
    }

    /**
     * Failure path: sets STOPPED even though the stop did not complete, calls stopAudio again and
     * republishes the engine's mute state. A failure of that call is only printed before the
     * original error is rejected.
     */
    private void error(@NonNull Throwable error, ConferenceInformation information, MediaSDK media, Solver<Boolean> solver) {
        conferenceInformationHolder.setAudioState(information, MediaState.STOPPED, getEventBus());
        try {
            media.stopAudio();
        } catch (MediaEngineException e) {
            e.printStackTrace();
        }

        conferenceInformationHolder.setMuteState(information, media.isMuted() ? MicrophoneState.MUTED : MicrophoneState.UNMUTED, getEventBus());

        if (null != participant) {
            log("stopped audio and forwarding to local stream manager");
            mediaStreamWrapper.onParticipantUpdatedStoppedAudio(participant, true);
        }

        solver.reject(error);
    }
}
