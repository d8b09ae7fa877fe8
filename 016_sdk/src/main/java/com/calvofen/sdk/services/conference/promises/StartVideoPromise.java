/*
 * Starts the local user's video in the current conference as a promise that resolves to a Boolean.
 * createPromise first validates camera permission, media engine, conference information, user type
 * and current video state. It then starts the local camera, asks the server to start media for
 * this participant, and hands the server's answer to createMediaAnswer. The video state moves from
 * STOPPED to STARTING to STARTED through ConferenceInformationHolder. It falls back to STOPPED if
 * the server call or the answer step fails. All fields are set once in the constructor and only
 * read when the promise body runs.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.error.PermissionRefusedEvent;
import com.calvofen.sdk.events.promises.PromisePermissionRefusedEventException;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.camera.CameraContext;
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
import com.calvofen.sdk.utils.Validate;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

/**
 * Starts the video for the current conference.
 */
public class StartVideoPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {
    @NonNull
    private static final CalvofenLogger Logger = new CalvofenLogger(StartVideoPromise.class.getSimpleName());

    /**
     * Chooses the camera side (true for front, false for back). It is pushed into CameraContext as
     * the default, and it picks which camera name is passed to media.startVideo.
     */
    private final boolean isDefaultFrontFacing;
    @NonNull
    private final SessionService sessionService;
    @NonNull
    private final MediaDeviceService mediaDeviceService;
    /**
     * Every video state change goes through the holder. ConferenceInformation.setVideoState is
     * package-private, so code in this package cannot call it directly.
     */
    @NonNull
    private final ConferenceInformationHolder conferenceInformationHolder;

    /**
     * information may be null. That is not checked here; the promise rejects with
     * MediaEngineException when it runs.
     */
    public StartVideoPromise(@NonNull ConferenceService parent,
                             @NonNull SessionService sessionService,
                             @NonNull MediaDeviceService mediaDeviceService,
                             @Nullable IRestApiAudioVideo provider,
                             @Nullable ConferenceInformation information,
                             @NonNull EventBus eventBus,
                             boolean isDefaultFrontFacing,
                             @NonNull ConferenceInformationHolder conferenceInformationHolder) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.sessionService = sessionService;
        this.mediaDeviceService = mediaDeviceService;
        this.isDefaultFrontFacing = isDefaultFrontFacing;
        this.conferenceInformationHolder = conferenceInformationHolder;
    }

    /**
     * Unlike StopVideoPromise, the REST interface arrives as an argument instead of being read
     * from getApiRestCall.
     */
    @NonNull
    @Override
    protected Promise<Boolean> createPromise(@NonNull IRestApiAudioVideo iRestApi) {
        // Checks run in order: camera permission, media, information, listener, then the video
        // state must be STOPPED.
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            final ConferenceInformation information = getInformation();
            MediaSDK media = getMedia();

            // The default camera side is written to the shared CameraContext before any check
            // runs, so it changes even when the promise later rejects.
            CameraContext provider = mediaDeviceService.getCameraContext();
            provider.setDefaultCameraFront(isDefaultFrontFacing);

            log("starting video");

            // A refused camera permission is both posted as a PermissionRefusedEvent on the event
            // bus and wrapped as the rejection cause, so bus subscribers and the caller both see
            // it.
            if (!Validate.hasCameraPermissions(getParent().getContext())) {
                PermissionRefusedEvent event = new PermissionRefusedEvent(PermissionRefusedEvent.Permission.CAMERA);
                getEventBus().post(event);
                Promise.reject(solver, new PromisePermissionRefusedEventException(event));
                return;
            }

            if (null == media) {
                Logger.d("startVideo: media is null");
                Promise.reject(solver, new MediaEngineException("Media is null, invalid state"));
                return;
            }

            if (null == information) {
                Logger.d("startVideo: information is null");
                Promise.reject(solver, new MediaEngineException("ConferenceInformation is null, invalid state"));
                return;
            }

            // A listener resolves false instead of rejecting, and the video state is unchanged.
            if (information.isListener()) {
                Logger.d("startVideo: you are a listener, you can't start the video");
                solver.resolve(false);
                return;
            }

            // STARTING (from a call still in progress), STARTED or any other non-STOPPED state
            // rejects with IllegalStateException and leaves the state as it was.
            if (!MediaState.STOPPED.equals(information.getVideoState())) {
                log("starting video failed : maybe already in some...");
                Promise.reject(solver, new IllegalStateException("can not start video, pending ?"));
                return;
            }

            // For example, with isDefaultFrontFacing true the front camera name is used. A device
            // without a camera on that side gives null and rejects before the state or the camera
            // is touched.
            String mDefaultCamera = isDefaultFrontFacing ? provider.getFrontCameraName() : provider.getBackCameraName();

            if (null == mDefaultCamera) {
                Promise.reject(solver, new MediaEngineException("DefaultCamera is null, invalid state"));
                return;
            }

            // Marks STARTING before any camera or network work, so a second start call fails the
            // check above while this one runs.
            conferenceInformationHolder.setVideoState(information, MediaState.STARTING, getEventBus());

            // Set before the local camera starts. The failure path resets it to false.
            information.setRequestedOwnVideo(true);

            // The local camera starts before the server is asked, so the failure path below has to
            // stop it again.
            media.startVideo(mDefaultCamera);

            // The start request is addressed by this conference's id and the session's participant
            // id.
            final String conferenceId = information.getConference().getId();
            Call<MediaResponse> startVideo = iRestApi.startMedia(conferenceId,
                    sessionService.getParticipantId(),
                    new IRestApiAudioVideo.MediaBody(true, false));

            // HTTP failures of this call, tagged with START_VIDEO as their origin, skip both then
            // steps and go to the error handler below.
            HttpHelper.promise(startVideo, ServerErrorOrigin.START_VIDEO)
                    .then((ThenPromise<HttpHelper.HttpAnswer<MediaResponse>, Boolean>) value -> {
                        MediaResponse object = value.object;

                        // The server's description and candidates are applied through
                        // createMediaAnswer, whose Boolean becomes the resolved value.
                        return createMediaAnswer(object.participantId,
                                object.description,
                                object.candidates,
                                object.state);
                    })
                    .then((ThenVoid<Boolean>) aBoolean -> {
                        // STARTED is set only after createMediaAnswer has settled.
                        conferenceInformationHolder.setVideoState(information, MediaState.STARTED, getEventBus());
                        // The caller receives createMediaAnswer's result rather than a fixed true.
                        solver.resolve(aBoolean);
                    })
                    .error(error -> {
                        // Rolls back the state, the camera and the requested flag, then rejects.
                        conferenceInformationHolder.setVideoState(information, MediaState.STOPPED, getEventBus());
                        media.stopVideo();
                        information.setRequestedOwnVideo(false);
                        solver.reject(error);
                    });
        });
    }
}
