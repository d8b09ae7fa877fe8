/*
 * Starts local audio in the current conference. It moves the audio state from STOPPED to STARTING,
 * starts the local media engine, then asks the server to start media and applies the returned
 * description through createMediaAnswer. On success the state becomes STARTED, the mute state is
 * republished and the local participant is reported to the stream wrapper. Any failure after
 * STARTING goes through the error helper, which rolls back to STOPPED, stops the engine and
 * rejects. Listeners resolve false without any change.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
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
import com.calvofen.sdk.services.media.MicrophoneState;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class StartAudioPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {
    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());
    @NonNull
    private final ConferenceInformationHolder conferenceInformationHolder;
    /**
     * Local participant, looked up once at construction from the session's participant id; null
     * when not found, in which case the stream wrapper is not notified.
     */
    @Nullable
    private final Participant participant;
    @NonNull
    private final FakeMediaStreamWrapper mediaStreamWrapper;

    public StartAudioPromise(@NonNull ConferenceService conferenceService,
                             @NonNull SessionService sessionService,
                             @NonNull MediaDeviceService mediaDeviceService,
                             @Nullable IRestApiAudioVideo audioVideo,
                             @Nullable ConferenceInformation information,
                             @NonNull EventBus bus,
                             @NonNull ConferenceInformationHolder conferenceInformationHolder,
                             @NonNull FakeMediaStreamWrapper mediaStreamWrapper) {
        super(conferenceService, mediaDeviceService, audioVideo, information, bus);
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
            ConferenceInformation information = getInformation();
            MediaSDK media = getMedia();

            log("starting audio");

            if (null == media) {
                logger.d("startAudio: media is null");
                Promise.reject(solver, new MediaEngineException("Media is null, invalid state"));
                return;
            }

            if (null == information) {
                logger.d("startAudio: information is null");
                Promise.reject(solver, new MediaEngineException("ConferenceInformation is null, invalid state"));
                return;
            }

            // Only STOPPED may start; any other state, such as STARTING from a call still pending,
            // is rejected.
            if (!(MediaState.STOPPED.equals(information.getAudioState()))) {
                log("starting audio failed : maybe already in some...");
                Promise.reject(solver, new IllegalStateException("can not start audio, pending ?"));
                return;
            }

            // Checked after the state check, so a listener whose audio is not STOPPED gets a
            // rejection rather than false.
            if (ConferenceParticipantType.LISTENER.equals(information.getConferenceParticipantType())) {
                logger.d("startAudio: you are a listener, you can't start the audio");
                solver.resolve(false);
                return;
            }

            // STARTING is stored before the engine starts; the success step later requires the
            // state to still be STARTING.
            conferenceInformationHolder.setAudioState(information, MediaState.STARTING, getEventBus());
            try {
                media.startAudio();
            } catch (MediaEngineException e) {
                error(e, information, media, solver);
                return;
            }

            // Conference id is read again from the information, with an empty string when none is
            // set.
            String id = Opt.of(getInformation())
                    .then(ConferenceInformation::getConference)
                    .then(Conference::getId)
                    .or("");

            final Call<MediaResponse> call = api.startMedia(id, CalvofenSDK.session().getParticipantId()
                    , new IRestApiAudioVideo.MediaBody(false, true));

            HttpHelper.promise(call, ServerErrorOrigin.START_AUDIO)
                    .then(answer -> {
                final MediaResponse object = answer.object;
                // A missing description rejects the chain, so the error helper resets the state to
                // STOPPED.
                if (null == object.description) {
                    return Promise.reject(new Throwable("Audio start operation aborted"));
                }
                return createMediaAnswer(
                        object.participantId,
                        object.description,
                        object.candidates,
                        object.state
                );
            })
                    .then(result -> {
                // If something changed the state while the request was pending, the start is
                // treated as a missing SEND_AUDIO permission and ends in the error helper.
                if (!information.getAudioState().equals(MediaState.STARTING)) {
                    throw new ConferencePermissionException(ConferencePermission.SEND_AUDIO);
                }
                conferenceInformationHolder.setAudioState(information, MediaState.STARTED, getEventBus());
                // Mute state is taken from the engine rather than assumed.
                conferenceInformationHolder.setMuteState(information, media.isMuted() ? MicrophoneState.MUTED : MicrophoneState.UNMUTED, getEventBus());

                if (null != participant) {
                    log("started audio and forwarding to local stream manager");
                    // false tells the wrapper that the participant's audio is not stopped.
                    mediaStreamWrapper.onParticipantUpdatedStoppedAudio(participant, false);
                }
                solver.resolve(result);
            })
                    .error(error -> {
                        error(error, information, media, solver);
                    });
        });
    }

    /**
     * Rolls back a failed start. The state becomes STOPPED and the engine is stopped; a failure to
     * stop is only printed, so the rejection still carries the original error.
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
