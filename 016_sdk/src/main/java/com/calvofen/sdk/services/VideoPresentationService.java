/*
 * Tracks video presentations in the current conference and exposes start, stop, play, pause and
 * seek as promises backed by REST calls. Each action passes its solver to consumeInternalCall
 * together with one of five solver lists. The matching onInternalServiceEvent handler later
 * updates the presentation's state and timestamp, reposts the event on the bus, and calls
 * tryUnlock with that same list. Presentations are looked up by key in the inherited presentations
 * collection, and getCurrentPresentation returns a clone of the first one that is not stopped.
 */
package com.calvofen.sdk.services;

import android.support.annotation.NonNull;

import com.calvofen.sdk.CalvofenSdk;
import com.calvofen.sdk.json.VideoPresentationPaused;
import com.calvofen.sdk.json.VideoPresentationPlay;
import com.calvofen.sdk.json.VideoPresentationSeek;
import com.calvofen.sdk.json.VideoPresentationStarted;
import com.calvofen.sdk.json.VideoPresentationStopped;
import com.calvofen.sdk.network.endpoints.IRestApiVideoPresentation;
import com.calvofen.sdk.services.abstracts.AbstractPresentationService;
import com.calvofen.sdk.services.presentation.PresentationState;
import com.calvofen.sdk.services.presentation.video.VideoPresentation;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.NoDocumentation;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

@Annotate
public class VideoPresentationService extends AbstractPresentationService<IRestApiVideoPresentation, VideoPresentation> {

    /**
     * One solver list per action type, shared by the action method and its event handler; for
     * example, start() and the VideoPresentationStarted handler both use mCacheStartedSolvers.
     */
    private List<Solver<VideoPresentation>> mCacheStartedSolvers;
    private List<Solver<VideoPresentation>> mCacheStoppedSolvers;

    private List<Solver<VideoPresentation>> mCachePausedSolvers = new ArrayList<>();
    private List<Solver<VideoPresentation>> mCachePlaySolvers;
    private List<Solver<VideoPresentation>> mCacheSeekSolvers;

    @NoDocumentation
    public VideoPresentationService(final CalvofenSdk instance) {
        super(instance, IRestApiVideoPresentation.class);

        mCacheStartedSolvers = new ArrayList<>();
        mCacheStoppedSolvers = new ArrayList<>();

        mCachePausedSolvers = new ArrayList<>();
        mCachePlaySolvers = new ArrayList<>();
        mCacheSeekSolvers = new ArrayList<>();

        registerEventBus();
    }

    @NoDocumentation
    void onInternalServiceEvent(final VideoPresentationStarted event) {
        // The presentation is found by key, or a new one is created with an empty URL. Only this
        // start handler adds it to presentations, and it sets the URL, the STARTED state and the
        // timestamp before going on.
        final VideoPresentation information = getPresentationInformation(event.key);

        information.url = event.url;

        presentations.add(information);
        information.state = PresentationState.STARTED;
        information.lastSeekTimestamp = event.timestamp;

        // The state is updated before the event is reposted and the waiting solvers are handed to
        // tryUnlock, so both see the new state.
        getEventBus().post(event);

        tryUnlock(information, mCacheStartedSolvers);
    }

    @NoDocumentation
    void onInternalServiceEvent(final VideoPresentationStopped event) {
        final VideoPresentation information = getPresentationInformation(event.key);

        // The presentation is marked STOP and removed from the tracked collection, but it is still
        // handed to tryUnlock with its final state.
        information.state = PresentationState.STOP;
        presentations.remove(information);

        getEventBus().post(event);

        tryUnlock(information, mCacheStoppedSolvers);
    }

    @NoDocumentation
    void onInternalServiceEvent(final VideoPresentationPaused event) {
        // Pause, play and seek only update the existing entry's state and lastSeekTimestamp. For
        // an unknown key, the lookup returns a fresh object that is never added to presentations,
        // so the change is not kept.
        final VideoPresentation information = getPresentationInformation(event.key);

        information.state = PresentationState.PAUSED;
        information.lastSeekTimestamp = event.timestamp;

        getEventBus().post(event);

        tryUnlock(information, mCachePausedSolvers);
    }

    @NoDocumentation
    void onInternalServiceEvent(final VideoPresentationPlay event) {
        final VideoPresentation information = getPresentationInformation(event.key);

        information.state = PresentationState.PLAY;
        information.lastSeekTimestamp = event.timestamp;

        getEventBus().post(event);

        tryUnlock(information, mCachePlaySolvers);
    }

    @NoDocumentation
    void onInternalServiceEvent(final VideoPresentationSeek event) {
        final VideoPresentation information = getPresentationInformation(event.key);

        information.state = PresentationState.SEEK;
        information.lastSeekTimestamp = event.timestamp;

        getEventBus().post(event);

        tryUnlock(information, mCacheSeekSolvers);
    }

    @NonNull
    public Promise<VideoPresentation> start(final String url) {
        return new Promise<>(new PromiseSolver<VideoPresentation>() {
            @Override
            public void onCall(@NonNull Solver<VideoPresentation> solver) {
                // The URL is wrapped in the request body, and the call targets the conference
                // returned by getConferenceId().
                final IRestApiVideoPresentation.VideoPresentationUrl holder = new IRestApiVideoPresentation.VideoPresentationUrl(url);
                consumeInternalCall(solver, mCacheStartedSolvers,
                        internalCall(getService().startVideoPresentation(getConferenceId(), holder)));
            }
        });
    }

    @NonNull
    public Promise<VideoPresentation> stop() {
        return new Promise<>(new PromiseSolver<VideoPresentation>() {
            @Override
            public void onCall(@NonNull Solver<VideoPresentation> solver) {
                consumeInternalCall(solver, mCacheStoppedSolvers,
                        internalCall(getService().stopVideoPresentation(getConferenceId())));
            }
        });
    }

    @NonNull
    public Promise<VideoPresentation> play() {
        return new Promise<>(new PromiseSolver<VideoPresentation>() {
            @Override
            public void onCall(@NonNull Solver<VideoPresentation> solver) {
                consumeInternalCall(solver, mCachePlaySolvers,
                        internalCall(getService().playVideoPresentation(getConferenceId())));
            }
        });
    }

    @NonNull
    public Promise<VideoPresentation> pause(final long timestamp) {
        return new Promise<>(new PromiseSolver<VideoPresentation>() {
            @Override
            public void onCall(@NonNull Solver<VideoPresentation> solver) {
                // Pause and seek send the timestamp in the same VideoPresentationSeek body type,
                // while play and stop send no body.
                final IRestApiVideoPresentation.VideoPresentationSeek body_sent = new IRestApiVideoPresentation.VideoPresentationSeek(timestamp);
                consumeInternalCall(solver, mCachePausedSolvers,
                        internalCall(getService().pauseVideoPresentation(getConferenceId(), body_sent)));
            }
        });
    }

    @NonNull
    public Promise<VideoPresentation> seek(final long timestamp) {
        return new Promise<>(new PromiseSolver<VideoPresentation>() {
            @Override
            public void onCall(@NonNull Solver<VideoPresentation> solver) {
                final IRestApiVideoPresentation.VideoPresentationSeek body_sent = new IRestApiVideoPresentation.VideoPresentationSeek(timestamp);
                consumeInternalCall(solver, mCacheSeekSolvers,
                        internalCall(getService().seekVideoPresentation(getConferenceId(), body_sent)));
            }
        });
    }

    @Nullable
    public VideoPresentation getCurrentPresentation() {
        for (final VideoPresentation infos : presentations) {
            // The first entry whose state is not STOP wins and is returned through clone(); the
            // method returns null when the collection is empty or every entry is stopped.
            if (!PresentationState.STOP.equals(infos.state)) {
                return infos.clone();
            }
        }
        return null;
    }

    @NonNull
    private VideoPresentation getPresentationInformation(@NonNull final String key) {
        // Linear search by key; the key must be non-null because key.equals is called. When
        // nothing matches, it returns a new, detached VideoPresentation(key, "").
        for (final VideoPresentation presentation : presentations) {
            if (key.equals(presentation.key))
                return presentation;
        }

        return new VideoPresentation(key, "");
    }
}
