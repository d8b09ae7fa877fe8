/*
 * Exposes camera video control as two views, local for this device and remote for other
 * participants. Both views build a dedicated promise object (Start/Stop, Video or RemoteVideo)
 * from the session, media device, conference and REST services and return its createPromise
 * result. That work is enqueued on the sharedMediaPromiseQueue from the SDK environment holder,
 * which every start and stop here shares. Calls that cannot succeed are rejected before anything
 * is enqueued: a recorded camera hardware exception blocks a local start, and joining as an RTS
 * listener blocks remote start and stop. A remote call that names the current participant is
 * redirected to the local view.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.media.camera.CameraContext;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.services.conference.ConferenceWarnVideoIssue;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.promises.StartRemoteVideoPromise;
import com.calvofen.sdk.services.conference.promises.StartVideoPromise;
import com.calvofen.sdk.services.conference.promises.StopRemoteVideoPromise;
import com.calvofen.sdk.services.conference.promises.StopVideoPromise;
import com.calvofen.sdk.services.video.LocalVideo;
import com.calvofen.sdk.services.video.RemoteVideo;
import com.calvofen.sdk.utils.Opt;

public class VideoService extends AbstractCalvofenService {
    @NonNull
    private final LocalVideo local;

    @NonNull
    private final RemoteVideo remote;

    public VideoService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);

        this.local = new LocalVideoImplementation();
        this.remote = new RemoteVideoImplementation();
    }

    @NonNull
    public LocalVideo getLocal() {
        return local;
    }

    @NonNull
    public RemoteVideo getRemote() {
        return remote;
    }

    /**
     * Inner class, so it reaches the outer service's getSDKService, getEventBus and environment
     * holder directly.
     */
    private class LocalVideoImplementation implements LocalVideo {
        @NonNull
        @Override
        public Promise<Boolean> start() {
            // The no-argument start takes its facing from the camera context's default, then uses
            // the facing overload.
            CameraContext cameraProvider = getSDKService(MediaDeviceService.class).getCameraContext();
            return start(cameraProvider.isDefaultFrontFacing());
        }

        @NonNull
        @Override
        public Promise<Boolean> start(boolean defaultFacing) {
            // A hardware exception recorded earlier short-circuits the start. The promise rejects
            // with that same Throwable and calls postException first, without touching the queue.
            Throwable last_hardware_exception = ConferenceWarnVideoIssue.instance.exception;
            if (null != last_hardware_exception) {
                return new Promise<>((PromiseSolver<Boolean>) solver -> {
                    ConferenceWarnVideoIssue.instance.postException();
                    Promise.reject(solver, last_hardware_exception);
                });
            }

            ConferenceService conferenceService = getSDKService(ConferenceService.class);

            // The solver is resolved with another Promise, the one created by StartVideoPromise,
            // so the returned promise completes with that inner result.
            return getSdkEnvironmentHolder().sharedMediaPromiseQueue
                    .enqueue(solver -> {
                        solver.resolve(new StartVideoPromise(conferenceService,
                                getSDKService(SessionService.class),
                                getSDKService(MediaDeviceService.class),
                                getWebService(IRestApiAudioVideo.class),
                                conferenceService.getCurrentConferenceInformation(),
                                getEventBus(),
                                defaultFacing, getConferenceInformationHolder()).createPromise());
                    });
        }

        @NonNull
        @Override
        public Promise<Boolean> stop() {
            ConferenceService conferenceService = getSDKService(ConferenceService.class);

            return getSdkEnvironmentHolder().sharedMediaPromiseQueue
                    .enqueue(solver -> {
                        // Stopping is not blocked by a recorded hardware exception, only starting
                        // is.
                        solver.resolve(new StopVideoPromise(conferenceService,
                                getSDKService(SessionService.class),
                                getSDKService(MediaDeviceService.class),
                                getWebService(IRestApiAudioVideo.class),
                                conferenceService.getCurrentConferenceInformation(),
                                getEventBus(),
                                getConferenceInformationHolder()).createPromise());
                    });
        }
    }

    private class RemoteVideoImplementation implements RemoteVideo {

        @NonNull
        @Override
        public Promise<Boolean> start(@NonNull Participant participant) {
            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            SessionService sessionService = getSDKService(SessionService.class);
            MediaDeviceService mediaDeviceService = getSDKService(MediaDeviceService.class);
            // A missing session participant id becomes an empty string, so the comparison below
            // cannot hit a null receiver.
            String id = Opt.of(sessionService.getParticipantId()).or("");

            // Asking to start the video of our own participant is the same as starting the local
            // camera, including its hardware exception check.
            if (id.equals(participant.getId())) {
                return local.start();
            } else {
                // Missing conference information counts as not an RTS listener, so the request is
                // enqueued.
                boolean isRtsListener = (boolean) Opt.of(conferenceService.getCurrentConferenceInformation())
                        .then(ConferenceInformation::isRtsListener).or(false);

                if (isRtsListener) {
                    return new Promise<>((PromiseSolver<Boolean>) solver ->
                            Promise.reject(solver, new IllegalStateException("Not possible when joined as RTS listener")));
                } else {
                    return getSdkEnvironmentHolder().sharedMediaPromiseQueue
                            .enqueue(solver -> {
                                solver.resolve(new StartRemoteVideoPromise(conferenceService,
                                        mediaDeviceService,
                                        getWebService(IRestApiAudioVideo.class),
                                        conferenceService.getCurrentConferenceInformation(),
                                        getEventBus(),
                                        getConferenceInformationHolder(),
                                        participant).createPromise());
                            });
                }

            }
        }

        @NonNull
        @Override
        public Promise<Boolean> stop(@NonNull Participant participant) {
            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            SessionService sessionService = getSDKService(SessionService.class);
            MediaDeviceService mediaDeviceService = getSDKService(MediaDeviceService.class);
            // Same routing as start: our own id goes to local.stop, and RTS listeners are rejected
            // before the queue.
            String id = Opt.of(sessionService.getParticipantId()).or("");

            if (id.equals(participant.getId())) {
                return local.stop();
            } else {
                boolean isRtsListener = (boolean) Opt.of(conferenceService.getCurrentConferenceInformation())
                        .then(ConferenceInformation::isRtsListener).or(false);

                if (isRtsListener) {
                    return new Promise<>((PromiseSolver<Boolean>) solver ->
                            Promise.reject(solver, new IllegalStateException("Not possible when joined as RTS listener")));
                } else {
                    return getSdkEnvironmentHolder().sharedMediaPromiseQueue
                            .enqueue(solver -> {
                                solver.resolve(new StopRemoteVideoPromise(conferenceService,
                                        mediaDeviceService,
                                        getWebService(IRestApiAudioVideo.class),
                                        conferenceService.getCurrentConferenceInformation(),
                                        getEventBus(),
                                        getConferenceInformationHolder(),
                                        participant).createPromise());
                            });
                }
            }
        }
    }
}
