/*
 * Tracks the conference's video presentation and sends start, stop, play, pause and seek commands
 * through the REST endpoint. Each command creates a promise whose solver is passed to
 * consumeInternalCall together with one of five per-command lists. When the dispatcher later
 * delivers the matching socket event, onInternalServiceEvent updates the shared presentations
 * entry for that key, reposts the event to the bus, and calls tryUnlock with the same list. Each
 * command list is therefore paired with exactly one event type.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.json.VideoPresentationPaused;
import com.calvofen.sdk.json.VideoPresentationPlay;
import com.calvofen.sdk.json.VideoPresentationSeek;
import com.calvofen.sdk.json.VideoPresentationStarted;
import com.calvofen.sdk.json.VideoPresentationStopped;
import com.calvofen.sdk.network.endpoints.IRestApiVideoPresentation;
import com.calvofen.sdk.services.abstracts.AbstractPresentationService;
import com.calvofen.sdk.services.presentation.PresentationState;
import com.calvofen.sdk.services.presentation.video.VideoPresentation;

import java.util.ArrayList;
import java.util.List;

public class VideoPresentationService extends AbstractPresentationService<VideoPresentation, IRestApiVideoPresentation> {

    /**
     * Each list is shared by one command method and one event handler, for example start() with
     * the VideoPresentationStarted handler and pause() with the VideoPresentationPaused handler.
     */
    private List<Solver<VideoPresentation>> mCacheStartedSolvers;
    private List<Solver<VideoPresentation>> mCacheStoppedSolvers;
    private List<Solver<VideoPresentation>> mCachePausedSolvers = new ArrayList<>();
    private List<Solver<VideoPresentation>> mCachePlaySolvers;
    private List<Solver<VideoPresentation>> mCacheSeekSolvers;

    public VideoPresentationService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);

        mCacheStartedSolvers = new ArrayList<>();
        mCacheStoppedSolvers = new ArrayList<>();
        mCachePausedSolvers = new ArrayList<>();
        mCachePlaySolvers = new ArrayList<>();
        mCacheSeekSolvers = new ArrayList<>();

        // Registration runs after all lists exist, so no event can reach a handler that still has
        // a null list.
        registerEventBus();
    }

    @Override
    @Nullable
    protected IRestApiVideoPresentation service() {
        return getWebService(IRestApiVideoPresentation.class);
    }

    /**
     * A start event records the url, the participant and the starting timestamp, and it is the
     * only handler that adds an entry to presentations.
     */
    void onInternalServiceEvent(VideoPresentationStarted event) {
        VideoPresentation information = getPresentationInformation(event.key);
        information.url = event.url;
        presentations.add(information);
        information.state = PresentationState.STARTED;
        information.lastSeekTimestamp = event.timestamp;
        information.setParticipantId(event.participantId);
        getEventBus().post(event);

        // remove that event for the current information object
        tryUnlock(information, mCacheStartedSolvers);
    }

    /**
     * Sets the state to STOP before removing the entry, so holders of that same object see STOP.
     * The solvers waiting on stop() are then unlocked.
     */
    void onInternalServiceEvent(VideoPresentationStopped event) {
        VideoPresentation information = getPresentationInformation(event.key);
        information.state = PresentationState.STOP;
        presentations.remove(information);
        getEventBus().post(event);

        // remove that event for the current information object
        tryUnlock(information, mCacheStoppedSolvers);
    }

    /**
     * Pause, play and seek each store event.timestamp in lastSeekTimestamp, so the field always
     * holds the position reported by the last event of these kinds.
     */
    void onInternalServiceEvent(VideoPresentationPaused event) {
        VideoPresentation information = getPresentationInformation(event.key);
        information.state = PresentationState.PAUSED;
        information.lastSeekTimestamp = event.timestamp;
        getEventBus().post(event);

        // remove that event for the current information object
        tryUnlock(information, mCachePausedSolvers);
    }

    void onInternalServiceEvent(VideoPresentationPlay event) {
        VideoPresentation information = getPresentationInformation(event.key);
        information.state = PresentationState.PLAY;
        information.lastSeekTimestamp = event.timestamp;
        getEventBus().post(event);

        // remove that event for the current information object
        tryUnlock(information, mCachePlaySolvers);
    }

    void onInternalServiceEvent(VideoPresentationSeek event) {
        VideoPresentation information = getPresentationInformation(event.key);
        information.state = PresentationState.SEEK;
        information.lastSeekTimestamp = event.timestamp;
        getEventBus().post(event);

        // remove that event for the current information object
        tryUnlock(information, mCacheSeekSolvers);
    }

    /**
     * The url is sent in a VideoPresentationUrl body for the current conference id, and the solver
     * joins mCacheStartedSolvers, the list that the started-event handler unlocks.
     */
    @NonNull
    public Promise<VideoPresentation> start(@NonNull String url) {
        return createPromise((api, solver) -> {
            IRestApiVideoPresentation.VideoPresentationUrl holder = new IRestApiVideoPresentation.VideoPresentationUrl(url);
            consumeInternalCall(solver, mCacheStartedSolvers, internalCall(api.startVideoPresentation(getConferenceId(), holder)));
        });
    }

    @NonNull
    public Promise<VideoPresentation> stop() {
        return createPromise((api, solver) -> consumeInternalCall(solver, mCacheStoppedSolvers, internalCall(api.stopVideoPresentation(getConferenceId()))));
    }

    @NonNull
    public Promise<VideoPresentation> play() {
        return createPromise((api, solver) -> consumeInternalCall(solver, mCachePlaySolvers, internalCall(api.playVideoPresentation(getConferenceId()))));
    }

    /**
     * Pause sends its timestamp in the same VideoPresentationSeek body type that seek uses.
     */
    @NonNull
    public Promise<VideoPresentation> pause(long timestamp) {
        return createPromise((api, solver) -> {
            IRestApiVideoPresentation.VideoPresentationSeek body_sent = new IRestApiVideoPresentation.VideoPresentationSeek(timestamp);
            consumeInternalCall(solver, mCachePausedSolvers, internalCall(api.pauseVideoPresentation(getConferenceId(), body_sent)));
        });
    }

    @NonNull
    public Promise<VideoPresentation> seek(long timestamp) {
        return createPromise((api, solver) -> {
            IRestApiVideoPresentation.VideoPresentationSeek body_sent = new IRestApiVideoPresentation.VideoPresentationSeek(timestamp);
            consumeInternalCall(solver, mCacheSeekSolvers,
                    internalCall(api.seekVideoPresentation(getConferenceId(), body_sent)));
        });
    }

    /**
     * Returns a clone of the first entry whose state is not STOP, rather than the tracked object.
     * It returns null when presentations is empty or every entry is stopped.
     */
    @Nullable
    public VideoPresentation getCurrentPresentation() {
        for (VideoPresentation information : presentations) {
            if (!PresentationState.STOP.equals(information.state))
                return information.clone();
        }
        return null;
    }

    /**
     * Looks up a presentation by exact key. When nothing matches, it returns a new
     * VideoPresentation with that key and an empty url, and that object is not added to
     * presentations.
     */
    @NonNull
    private VideoPresentation getPresentationInformation(@NonNull String key) {
        for (VideoPresentation information : presentations) {
            if (key.equals(information.key)) {
                return information;
            }
        }
        return new VideoPresentation(key, "");
    }
}
