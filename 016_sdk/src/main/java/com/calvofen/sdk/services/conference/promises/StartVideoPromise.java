package com.calvofen.sdk.services.conference.promises;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.android.media.MediaEngineException;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.error.PermissionRefusedEvent;
import com.calvofen.sdk.events.promises.PromisePermissionRefusedEventException;
import com.calvofen.sdk.events.v2.VideoStateEvent;
import com.calvofen.sdk.exceptions.ExceptionManager;
import com.calvofen.sdk.json.StartVideoResponse;
import com.calvofen.sdk.media.camera.CameraContext;
import com.calvofen.sdk.network.endpoints.IRestApiVideo;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.conference.information.ConferenceUserType;
import com.calvofen.sdk.services.media.VideoState;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Validate;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Starts the video for the current conference.
 */
public class StartVideoPromise extends AbstractPromiseable<Boolean, IRestApiVideo> {
    private static final String TAG = StartVideoPromise.class.getSimpleName();

    private final boolean isDefaultFrontFacing;
    private final ConferenceInformationHolder conferenceInformationHolder;

    public StartVideoPromise(@NonNull ConferenceService parent, @NonNull MediaDeviceService mediaDeviceService, @NonNull IRestApiVideo provider, @Nullable ConferenceInformation information, @NonNull EventBus eventBus, boolean isDefaultFrontFacing, ConferenceInformationHolder conferenceInformationHolder) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.isDefaultFrontFacing = isDefaultFrontFacing;
        this.conferenceInformationHolder = conferenceInformationHolder;
    }

    @NonNull
    @Override
    public Promise<Boolean> createPromise() {
        // Checks run in order: camera permission, media, information, then the video state must be
        // STOPPED. Anything thrown here ends in a rejection.
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull Solver<Boolean> solver) {
                final ConferenceInformation information = getInformation();

                try {
                    CameraContext provider = getMediaService().getCameraContext();
                    provider.setDefaultCameraFront(isDefaultFrontFacing);

                    log("starting video");

                    // The refusal event is posted before rejecting. No state has changed at this
                    // point.
                    if (!Validate.hasCameraPermissions(getParent().getContext())) {
                        PermissionRefusedEvent event = new PermissionRefusedEvent(PermissionRefusedEvent.Permission.CAMERA);
                        getEventBus().post(event);
                        //interrupting the promise here
                        throw new PromisePermissionRefusedEventException(event);
                    }

                    if (!getMediaService().hasMedia()) {
                        Log.d(TAG, "startVideo: media is null");
                        throw new MediaEngineException("Media is null, invalid state");
                    }

                    if (null == information) {
                        Log.d(TAG, "startVideo: information is null");
                        throw new MediaEngineException("ConferenceInformation is null, invalid state");
                    }

                    // Only STOPPED may start. STARTING, STARTED or STOPPING reject, so two starts
                    // cannot overlap.
                    if (!VideoState.STOPPED.equals(information.getVideoState())) {
                        log("starting video failed : maybe already in some...");
                        throw new IllegalStateException("can not start video, pending ?");
                    }

                    // Marks STARTING and announces it before any camera or network work, so a
                    // second start call fails the check above while this one runs.
                    conferenceInformationHolder.setVideoState(information, VideoState.STARTING);
                    getEventBus().post(new VideoStateEvent(information.getConference(), VideoState.STARTING));

                    // A listener resolves false instead of rejecting.
                    if (ConferenceUserType.LISTENER.equals(information.getConferenceUserType())) {
                        Log.d(TAG, "startVideo: you are a listener, you can't start the video");
                        solver.resolve(false);
                        return;
                    }

                    // Uses the same front/back preference given to the camera context above. The
                    // name is null if the device has no such camera.
                    String mDefaultCamera = isDefaultFrontFacing ? provider.getFrontCameraName() : provider.getBackCameraName();

                    if (null == mDefaultCamera) {
                        throw new MediaEngineException("DefaultCamera is null, invalid state");
                    }

                    // Set before the local camera starts. Only the HTTP failure path resets it to
                    // false.
                    information.setRequestedOwnVideo(true);

                    // The local camera starts before the server is asked, so each failure path
                    // below has to stop it again.
                    getMediaService().getMedia().startVideo(mDefaultCamera);

                    final Call<StartVideoResponse> startVideo = getApiRestCall().startVideo(getInformation().getConference().getId(), CalvofenPreferences.id());
                    HttpHelper.enqueue(startVideo, new HttpHelper.HttpCallback<StartVideoResponse>() {
                        @Override
                        public void onSuccess(@NonNull StartVideoResponse answer_object, @NonNull Response<StartVideoResponse> response) {
                            getInformation().setRequestedOwnVideo(true);

                            // The server's description and candidates are applied through
                            // createVideoAnswer. STARTED is set only after that succeeds.
                            createVideoAnswer(answer_object.userId, answer_object.description, answer_object.candidates)
                                    .then(new PromiseExec<Boolean, Object>() {
                                        @Override
                                        public void onCall(@Nullable Boolean aBoolean, @NonNull Solver<Object> internal_solver) {
                                            conferenceInformationHolder.setVideoState(information, VideoState.STARTED);
                                            getEventBus().post(new VideoStateEvent(information.getConference(), VideoState.STARTED));
                                            solver.resolve(true);
                                        }
                                    })
                                    .error(new ErrorPromise() {
                                        // Rolls back to STOPPED and stops the camera. The error
                                        // goes to ExceptionManager, not to the caller through a
                                        // rejection.
                                        @Override
                                        public void onError(Throwable error) {
                                            conferenceInformationHolder.setVideoState(information, VideoState.STOPPED);
                                            getEventBus().post(new VideoStateEvent(information.getConference(), VideoState.STOPPED));
                                            getMediaService().getMedia().stopVideo();
                                            ExceptionManager.sendException(error);
                                            error.printStackTrace();
                                            solver.resolve(true);
                                        }
                                    });
                        }

                        // A network failure rolls back the state, the camera and the requested
                        // flag, then rejects with the network error.
                        @Override
                        public void onFailure(@NonNull Throwable t, @Nullable Response<StartVideoResponse> response) {
                            HttpException.dumpErrorResponse(response);
                            t.printStackTrace();

                            conferenceInformationHolder.setVideoState(information, VideoState.STOPPED);
                            getEventBus().post(new VideoStateEvent(information.getConference(), VideoState.STOPPED));
                            getMediaService().getMedia().stopVideo();
                            information.setRequestedOwnVideo(false);
                            solver.reject(t);
                        }
                    });

                } catch (PromisePermissionRefusedEventException exception) {
                    solver.reject(exception);
                } catch (MediaEngineException exception) {
                    solver.reject(exception);
                } catch (Exception exception) {
                    solver.reject(exception);
                }
            }
        });
    }
}
