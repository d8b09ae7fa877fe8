/*
 * Tracks video presentations shared in conferences and turns server socket events into local state
 * and bus events. Public commands (start, stop, play, pause, seek) send a REST request through
 * createPromise, passing the caller's solver together with a per-operation cache list. When the
 * dispatcher later delivers the matching socket event, the onInternalServiceEvent overload for
 * that event updates the stored VideoPresentation, reposts the event, and calls tryUnlock with the
 * same cache list. When the conference is left, a synthetic stopped event is fed through the same
 * path for every presentation still running there.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.json.VideoPresentationPaused;
import com.calvofen.sdk.json.VideoPresentationPlay;
import com.calvofen.sdk.json.VideoPresentationSeek;
import com.calvofen.sdk.json.VideoPresentationStarted;
import com.calvofen.sdk.json.VideoPresentationStopped;
import com.calvofen.sdk.network.endpoints.IRestApiVideoPresentation;
import com.calvofen.sdk.services.abstracts.AbstractPresentationService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.presentation.PresentationState;
import com.calvofen.sdk.services.presentation.video.VideoPresentation;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Service responsible to handle all the video Presentation automation
 * <ul>
 * <li>This service provides the API to start a Video presentation
 * </ul>
 */

public class VideoPresentationService extends AbstractPresentationService<VideoPresentation, IRestApiVideoPresentation> {

    /**
     * One list per operation. The list a public method passes to consumeInternalCall is the same
     * list its matching event handler passes to tryUnlock, which is how a request is paired with
     * the later server event.
     */
    private List<Solver<VideoPresentation>>    mCacheStartedSolvers;
    private List<Solver<VideoPresentation>>    mCacheStoppedSolvers;
    private List<Solver<VideoPresentation>>    mCachePausedSolvers = new ArrayList<>();
    private List<Solver<VideoPresentation>>    mCachePlaySolvers;
    private List<Solver<VideoPresentation>>    mCacheSeekSolvers;

    public VideoPresentationService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);
        mCacheStartedSolvers = new ArrayList<>();
        mCacheStoppedSolvers = new ArrayList<>();
        mCachePausedSolvers = new ArrayList<>();
        mCachePlaySolvers = new ArrayList<>();
        mCacheSeekSolvers = new ArrayList<>();

        registerEventBus();
    }

    @Nullable
    @Override
    protected IRestApiVideoPresentation service() {
        return getWebService(IRestApiVideoPresentation.class);
    }

    /**
     * Looks up the entry by key or builds a new one, fills url, conference, participant and
     * timestamp, and adds it to presentations. The state is updated before the event is posted, so
     * subscribers and unlocked solvers see STARTED.
     */
    void onInternalServiceEvent(VideoPresentationStarted event) {
        VideoPresentation information = getPresentationInformation(event.key);
        information.url = event.url;
        information.conferenceId = event.conferenceId;
        this.presentations.add(information);

        information.state = PresentationState.STARTED;
        information.lastSeekTimestamp = event.timestamp;
        information.setParticipantId(event.participantId);

        getEventBus().post(event);
        tryUnlock(information, mCacheStartedSolvers);
    }

    /**
     * The state is set to STOP before removal, so a caller still holding this object sees it as
     * stopped. For an unknown key the fresh object was never stored, so remove changes nothing,
     * but the event is still posted and the solvers are still unlocked.
     */
    void onInternalServiceEvent(VideoPresentationStopped event) {
        VideoPresentation information = getPresentationInformation(event.key);
        information.state = PresentationState.STOP;
        this.presentations.remove(information);

        getEventBus().post(event);
        tryUnlock(information, mCacheStoppedSolvers);
    }

    void onInternalServiceEvent(VideoPresentationPaused event) {
        // With an unknown key this object is new and not stored, so the state and timestamp set
        // here are lost. The event is posted regardless.
        VideoPresentation information = getPresentationInformation(event.key);

        information.state = PresentationState.PAUSED;
        information.lastSeekTimestamp = event.timestamp;

        getEventBus().post(event);
        tryUnlock(information, mCachePausedSolvers);
    }

    void onInternalServiceEvent(VideoPresentationPlay event) {
        VideoPresentation information = getPresentationInformation(event.key);

        information.state = PresentationState.PLAY;
        information.lastSeekTimestamp = event.timestamp;

        getEventBus().post(event);
        tryUnlock(information, mCachePlaySolvers);
    }

    void onInternalServiceEvent(VideoPresentationSeek event) {
        VideoPresentation information = getPresentationInformation(event.key);

        information.state = PresentationState.SEEK;
        information.lastSeekTimestamp = event.timestamp;

        getEventBus().post(event);
        tryUnlock(information, mCacheSeekSolvers);
    }

    /**
     * Runs on the main thread. Only the LEFT status triggers cleanup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceStatusUpdatedEvent event) {
        if (event.state == ConferenceStatus.LEFT) {
            // The id stays empty when the event carries no conference, so stopAll compares against
            // an empty id and never calls equals on null.
            String id = "";

            if (null != event.conference) {
                id = event.conference.getId();
            }

            stopAll(id);
        }
    }

    /**
     * Presentations of the given conference that are not yet STOP (STARTED, PAUSED, PLAY or SEEK)
     * get a synthetic stopped event, which goes through the same path as a server event.
     */
    void stopAll(String id) {
        // The loop works on a copy because each synthetic stopped event removes its entry from
        // presentations while the loop runs.
        for (VideoPresentation filePresentation : new ArrayList<>(this.presentations)) {
            if (id.equals(filePresentation.conferenceId) &&
                    !PresentationState.STOP.equals(filePresentation.state)) {
                // Going through the public event path means subscribers get a
                // VideoPresentationStopped and pending stop solvers are unlocked exactly as for a
                // server event.
                this.onInternalServiceEvent(new VideoPresentationStopped(
                        filePresentation.conferenceId,
                        filePresentation.getParticipantId(),
                        filePresentation.key));
            }
        }
    }

    /**
     * Start a Video presentation
     *
     * @param url url to share
     */
    @NonNull
    public Promise<VideoPresentation> start(@NonNull String url) {
        // A missing conference information falls back to false, so the request is still sent.
        boolean isListener = (boolean) Opt.of(getConferenceInformationHolder().getCurrentConferenceInformation())
                .then(ConferenceInformation::isListener).or(false);

        if (isListener) {
            // This rejects at once with no network call.
            return new Promise<>((PromiseSolver<VideoPresentation>) solver -> {
                Promise.reject(solver, new IllegalStateException("Not possible when joined as listener"));
            });
        } else {
            return createPromise((service, solver) -> {
                IRestApiVideoPresentation.VideoPresentationUrl holder =
                        new IRestApiVideoPresentation.VideoPresentationUrl(url);

                consumeInternalCall(solver, mCacheStartedSolvers,
                        internalCall(service.startVideoPresentation(getConferenceId(), holder)));
            });
        }
    }

    /**
     * Stop a Video presentation
     */
    @NonNull
    public Promise<VideoPresentation> stop() {
        boolean isListener = (boolean) Opt.of(getConferenceInformationHolder().getCurrentConferenceInformation())
                .then(ConferenceInformation::isListener).or(false);

        if (isListener) {
            return new Promise<>((PromiseSolver<VideoPresentation>) solver -> {
                Promise.reject(solver, new IllegalStateException("Not possible when joined as listener"));
            });
        } else {
            return createPromise((service, solver) -> {
                consumeInternalCall(solver, mCacheStoppedSolvers,
                        internalCall(service.stopVideoPresentation(getConferenceId())));
            });
        }
    }

    /**
     * Notify a Video presentation that it should be playing
     */
    @NonNull
    public Promise<VideoPresentation> play() {
        // Unlike start and stop, play, pause and seek do not check for listener mode.
        return createPromise((service, solver) -> {
            consumeInternalCall(solver, mCachePlaySolvers,
                    internalCall(service.playVideoPresentation(getConferenceId())));
        });
    }

    /**
     * Pause a Video presentation
     *
     * @param timestamp of the video to paused at
     */
    @NonNull
    public Promise<VideoPresentation> pause(long timestamp) {
        return createPromise((service, solver) -> {
            // Pause reuses the seek body type, so the timestamp travels in the same shape as for
            // seek.
            IRestApiVideoPresentation.VideoPresentationSeek body_sent =
                    new IRestApiVideoPresentation.VideoPresentationSeek(timestamp);
            consumeInternalCall(solver, mCachePausedSolvers,
                    internalCall(service.pauseVideoPresentation(getConferenceId(), body_sent)));
        });
    }

    /**
     * Seek a Video presentation to a particular timestamp
     *
     * @param timestamp of the video to seek to
     */
    @NonNull
    public Promise<VideoPresentation> seek(long timestamp) {
        return createPromise((service, solver) -> {
            IRestApiVideoPresentation.VideoPresentationSeek body_sent =
                    new IRestApiVideoPresentation.VideoPresentationSeek(timestamp);
            consumeInternalCall(solver, mCacheSeekSolvers,
                    internalCall(service.seekVideoPresentation(getConferenceId(), body_sent)));
        });
    }


    /**
     * Returns a clone of the first stored presentation not in STOP, so callers cannot change
     * tracked state. It returns null when there is none.
     */
    @Nullable
    public VideoPresentation getCurrentPresentation() {
        for (VideoPresentation presentation : this.presentations) {
            if (!PresentationState.STOP.equals(presentation.state)) {
                return presentation.clone();
            }
        }
        return null;
    }

    /**
     * This is a linear search by key. A miss returns a new entry with an empty url that is not
     * added, so only the started handler stores new entries.
     */
    @NonNull
    private VideoPresentation getPresentationInformation(@NonNull String key) {
        for (VideoPresentation presentation : this.presentations) {
            if (key.equals(presentation.key)) return presentation;
        }
        return new VideoPresentation(key, "");
    }
}
