/*
 * Stops the local user's video as a promise that resolves to true. createPromise requires
 * conference information, an active conference and the STARTED video state. It then sets STOPPING,
 * stops the local video and calls the REST stopVideo endpoint with the conference id and the
 * preferences id. On HTTP success it stops local video again, clears the requested-own-video flag,
 * posts StopVideoAnswerEvent, applies the server answer through createVideoAnswer and ends in
 * STOPPED. On HTTP failure it rejects and also sets STOPPED. Each state change through
 * ConferenceInformationHolder is followed by posting a VideoStateEvent with the same state, and
 * the two steps have to stay paired.
 */
package com.calvofen.sdk.services.conference.promises;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.android.media.MediaEngineException;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.sdk.StopVideoAnswerEvent;
import com.calvofen.sdk.events.v2.VideoStateEvent;
import com.calvofen.sdk.exceptions.ExceptionManager;
import com.calvofen.sdk.json.StopVideoResponse;
import com.calvofen.sdk.network.endpoints.IRestApiVideo;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.media.VideoState;
import com.calvofen.sdk.utils.HttpHelper;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Stops the video for the current conference
 */
public class StopVideoPromise extends AbstractPromiseable<Boolean, IRestApiVideo> {
    private static final String TAG = StopVideoPromise.class.getSimpleName();

    private final ConferenceInformationHolder conferenceInformationHolder;

    /**
     * information may be null; in that case the promise rejects with NotInConferenceException.
     */
    public StopVideoPromise(@NonNull ConferenceService parent, @NonNull MediaDeviceService mediaDeviceService, @NonNull IRestApiVideo provider, @Nullable ConferenceInformation information, @NonNull EventBus eventBus, @NonNull ConferenceInformationHolder conferenceInformationHolder) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
    }

    @NonNull
    @Override
    public Promise<Boolean> createPromise() {
        return new Promise<Boolean>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                // Exceptions thrown in this block, including those raised on purpose below, end as
                // rejections of solver rather than propagating to the caller.
                try {
                    log("stoppping video");

                    final ConferenceInformation information = getInformation();
                    // Outside a conference the local video is still stopped whenever media exists,
                    // so the camera goes off even though the promise rejects.
                    if (null == information || !getParent().isInConference()) {
                        Log.d(TAG, "stopVideo: not in conf");
                        if (getMediaService().hasMedia()) {
                            getMediaService().getMedia().stopVideo();
                        }

                        //interrupting the promise here
                        throw new NotInConferenceException();
                    }

                    // Only STARTED may be stopped. STOPPING from a call in progress, STARTING or
                    // STOPPED reject and leave the state unchanged.
                    if (!VideoState.STARTED.equals(information.getVideoState())) {
                        log("stopping video failed : maybe already in some...");
                        throw new IllegalStateException("can not stop video, pending ?");
                    }

                    // STOPPING is set before any media or network work, so a second stop call
                    // fails the STARTED check above while this one runs.
                    conferenceInformationHolder.setVideoState(information, VideoState.STOPPING);
                    getEventBus().post(new VideoStateEvent(information.getConference(), VideoState.STOPPING));

                    final String conferenceId = information.getConference().getId();

                    // Without media the state goes back to STARTED, the state that passed the
                    // check above, and a STARTED event is posted again before the rejection.
                    if (!getMediaService().hasMedia()) {
                        Log.d(TAG, "stopVideo: media is null");
                        conferenceInformationHolder.setVideoState(information, VideoState.STARTED);
                        getEventBus().post(new VideoStateEvent(information.getConference(), VideoState.STARTED));
                        throw new MediaEngineException("media is null");
                    }

                    // Local video stops before the server replies, and onFailure does not restart
                    // it, so a failed request still leaves the local video stopped.
                    getMediaService().getMedia().stopVideo();

                    // The participant sent in the request is CalvofenPreferences.id(), not an id
                    // taken from the conference information.
                    final Call<StopVideoResponse> stopVideo = getApiRestCall().stopVideo(conferenceId, CalvofenPreferences.id());
                    HttpHelper.enqueue(stopVideo, new HttpHelper.HttpCallback<StopVideoResponse>() {

                        @Override
                        public void onSuccess(@NonNull StopVideoResponse answer_object, @NonNull Response<StopVideoResponse> response) {
                            //force the local user hiding his own video
                            if (getMediaService().hasMedia())
                                getMediaService().getMedia().stopVideo();

                            // The requested flag is cleared only on HTTP success. onFailure sets
                            // STOPPED but leaves this flag as it was.
                            information.setRequestedOwnVideo(false);

                            final StopVideoAnswerEvent event = new StopVideoAnswerEvent(true);
                            getEventBus().post(event);

                            // Both outcomes of createVideoAnswer set STOPPED and resolve true. A
                            // failure to apply the server answer goes to ExceptionManager and the
                            // stack trace, but not to the caller.
                            createVideoAnswer(answer_object.userId, answer_object.description, answer_object.candidates)
                                    .then(new PromiseExec<Boolean, Object>() {
                                        @Override
                                        public void onCall(@Nullable Boolean aBoolean, @NonNull Solver<Object> internal_solver) {
                                            conferenceInformationHolder.setVideoState(information, VideoState.STOPPED);
                                            getEventBus().post(new VideoStateEvent(information.getConference(), VideoState.STOPPED));
                                            solver.resolve(true);
                                        }
                                    })
                                    .error(new ErrorPromise() {
                                        @Override
                                        public void onError(Throwable error) {
                                            ExceptionManager.sendException(error);
                                            error.printStackTrace();
                                            conferenceInformationHolder.setVideoState(information, VideoState.STOPPED);
                                            getEventBus().post(new VideoStateEvent(information.getConference(), VideoState.STOPPED));
                                            solver.resolve(true);
                                        }
                                    });
                        }

                        @Override
                        public void onFailure(@NonNull Throwable t, @Nullable Response<StopVideoResponse> response) {
                            solver.reject(t);
                            conferenceInformationHolder.setVideoState(information, VideoState.STOPPED);
                            getEventBus().post(new VideoStateEvent(information.getConference(), VideoState.STOPPED));
                        }
                    });
                } catch (MediaEngineException exception) {
                    solver.reject(exception);
                } catch (NotInConferenceException exception) {
                    solver.reject(exception);
                } catch (Exception exception) {
                    solver.reject(exception);
                }
            }
        });
    }
}
