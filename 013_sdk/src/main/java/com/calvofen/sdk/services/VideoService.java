/*
 * Exposes camera video control through two views, getLocal() for the device's own video and
 * getRemote() for other participants. Each start or stop enqueues a task on the environment's
 * sharedMediaPromiseQueue. The task resolves with the promise of a StartVideoPromise,
 * StopVideoPromise, StartRemoteVideoPromise or StopRemoteVideoPromise, built from the conference,
 * media device, REST and event bus services. Remote requests that target the session's own
 * participant id are redirected to the local view.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.media.camera.CameraContext;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.services.conference.ConferenceWarnVideoIssue;
import com.calvofen.sdk.services.conference.promises.StartRemoteVideoPromise;
import com.calvofen.sdk.services.conference.promises.StartVideoPromise;
import com.calvofen.sdk.services.conference.promises.StopRemoteVideoPromise;
import com.calvofen.sdk.services.conference.promises.StopVideoPromise;
import com.calvofen.sdk.services.video.LocalVideo;
import com.calvofen.sdk.services.video.RemoteVideo;
import com.calvofen.sdk.utils.Opt;

public class VideoService extends AbstractCalvofenService {

    private class LocalVideoImplementation implements LocalVideo {

        @Override
        @NonNull
        public Promise<Boolean> start() {
            // The no-argument start reads the default facing from the camera context and then
            // delegates to start(boolean).
            CameraContext provider = getSDKService(MediaDeviceService.class).getCameraContext();
            return start(provider.isDefaultFrontFacing());
        }

        @Override
        @NonNull
        public Promise<Boolean> start(boolean isDefaultFrontFacing) {
            // A stored hardware exception makes start fail at once: the returned promise re-posts
            // the warning and rejects with that exception, and nothing is queued.
            Throwable last_hardware_exception = ConferenceWarnVideoIssue.instance.exception;
            if (null != last_hardware_exception)
                return new Promise<>((PromiseSolver<Boolean>) solver -> {
                    ConferenceWarnVideoIssue.instance.postException();
                    Promise.reject(solver, last_hardware_exception);
                });

            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            // The current conference is read inside the queued task, so the conference that is
            // current when the task runs is used, not the one current at call time.
            return getSdkEnvironmentHolder().sharedMediaPromiseQueue.enqueue(solver -> {
                solver.resolve(new StartVideoPromise(
                        conferenceService,
                        getSDKService(MediaDeviceService.class),
                        getWebService(IRestApiAudioVideo.class),
                        conferenceService.getCurrentConference(),
                        getEventBus(),
                        isDefaultFrontFacing,
                        getConferenceInformationHolder()
                ).createPromise());
            });
        }

        @Override
        @NonNull
        public Promise<Boolean> stop() {
            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            // Stop uses the same queue as start, and it builds its promise from the same services
            // except the front-facing flag.
            return getSdkEnvironmentHolder().sharedMediaPromiseQueue.enqueue(solver -> {
                solver.resolve(new StopVideoPromise(conferenceService,
                        getSDKService(MediaDeviceService.class),
                        getWebService(IRestApiAudioVideo.class),
                        conferenceService.getCurrentConference(),
                        getEventBus(),
                        getConferenceInformationHolder()).createPromise());
            });
        }
    }

    private class RemoteVideoImplementation implements RemoteVideo {

        @Override
        @NonNull
        public Promise<Boolean> start(@NonNull Participant participant) {
            final ConferenceService conferenceService = getSDKService(ConferenceService.class);
            final SessionService sessionService = getSDKService(SessionService.class);
            final MediaDeviceService mediaDeviceService = getSDKService(MediaDeviceService.class);
            // A missing session participant id becomes "", so the comparison never throws. A
            // participant whose id is also "" is then treated as local.
            String id = Opt.of(sessionService.getParticipantId()).or("");
            if (id.equals(participant.getId())) {
                // Starting one's own participant goes through local.start(), which takes the
                // camera's default facing rather than any remote path.
                return local.start();
            } else {
                return getSdkEnvironmentHolder().sharedMediaPromiseQueue.enqueue(solver -> {
                    solver.resolve(new StartRemoteVideoPromise(
                            conferenceService,
                            mediaDeviceService,
                            getWebService(IRestApiAudioVideo.class),
                            conferenceService.getCurrentConference(),
                            getEventBus(),
                            getConferenceInformationHolder(),
                            participant).createPromise());
                });
            }
        }

        @Override
        @NonNull
        public Promise<Boolean> stop(@NonNull Participant participant) {
            final ConferenceService conferenceService = getSDKService(ConferenceService.class);
            final SessionService sessionService = getSDKService(SessionService.class);
            final MediaDeviceService mediaDeviceService = getSDKService(MediaDeviceService.class);
            String id = Opt.of(sessionService.getParticipantId()).or("");
            if (id.equals(participant.getId())) {
                // Stopping one's own participant uses the local stop path, which mirrors the
                // redirect in start.
                return local.stop();
            } else {
                return getSdkEnvironmentHolder().sharedMediaPromiseQueue.enqueue(solver -> {
                    solver.resolve(new StopRemoteVideoPromise(
                            conferenceService,
                            mediaDeviceService,
                            getWebService(IRestApiAudioVideo.class),
                            conferenceService.getCurrentConference(),
                            getEventBus(),
                            getConferenceInformationHolder(),
                            participant).createPromise());
                });
            }
        }
    }

    @NonNull
    private final LocalVideo local = new LocalVideoImplementation();

    @NonNull
    private final RemoteVideo remote = new RemoteVideoImplementation();

    public VideoService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);
    }

    @NonNull
    public LocalVideo getLocal() {
        return local;
    }

    @NonNull
    public RemoteVideo getRemote() {
        return remote;
    }
}
