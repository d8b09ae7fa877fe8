/*
 * Joins a conference and resolves with the Conference once the join completes. Under a join lock
 * it writes the options onto the shared ConferenceInformation, checks the video forwarding
 * settings, and skips the network call when the same conference is already JOINING or JOINED. It
 * then marks the information JOINING, makes it current and hands it to joinConference, passing on
 * the result or turning a failure into an ERROR state and a status event. When the session is not
 * open, the join promise is chained after sessionService.open().
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.exceptions.ErrorMessages;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;

import org.greenrobot.eventbus.EventBus;

public class JoinPromise extends AbstractPromiseable<Conference, IRestApiConferenceAccess> {

    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    private final String conferenceId;

    @NonNull
    private final ConferenceJoinOptions options;

    /**
     * Used only to check whether the session is open and to open it before the join is chained.
     */
    private SessionService sessionService;

    public JoinPromise(@NonNull ConferenceService parent,
                       @NonNull SessionService sessionService,
                       @NonNull MediaDeviceService mediaDeviceService,
                       @Nullable IRestApiConferenceAccess provider,
                       @Nullable ConferenceInformation information,
                       @NonNull EventBus eventBus,
                       @NonNull String conferenceId, @NonNull ConferenceJoinOptions options) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.sessionService = sessionService;
        this.conferenceId = conferenceId;
        this.options = options;
    }

    @Override
    @NonNull
    protected Promise<Conference> createPromise(@NonNull IRestApiConferenceAccess api) {
        Promise<Conference> promise = new Promise<Conference>((solver) -> {
            // Every exit path below calls joinUnlock before it throws or returns, so any new early
            // exit must release the lock too.
            joinLock();

            ConferenceInformation information = createOrSetConferenceWithParams(conferenceId, null, options.getAccessToken());
            // Participant type and spatial audio are written before the checks below, so they stay
            // on the information even when a check throws.
            information.setConferenceParticipantType(options.getConferenceParticipantType());
            information.setSpatialAudio(options.isSpatialAudio());

            // Read before any state changes so the duplicate check compares against the conference
            // that was current when the join began.
            String currentConferenceId = getParent().getConferenceId();
            Integer max = options.getMaxVideoForwarding();
            VideoForwardingStrategy strategy = options.getVideoForwardingStrategy();
            // CLOSEST_USER needs spatial audio: with isSpatialAudio false and CLOSEST_USER, the
            // lock is released and the join throws.
            if (!options.isSpatialAudio() && strategy == VideoForwardingStrategy.CLOSEST_USER) {
                joinUnlock();
                throw new IllegalStateException(ErrorMessages.joinVideoForwardingStrategyError());
            }
            // A null max passes, as does 0; a value such as -1 is rejected.
            if (null != max && max < 0) {
                joinUnlock();
                throw new IllegalStateException(ErrorMessages.joinForwardingMaxStreamsError(max));
            }
            information.getVideoForwarding().setVideoForwardingStrategy(strategy);
            information.getVideoForwarding().setMaxVideoForwarding(max);
            // Only the JOINING and JOINED states count, so the same id in LEFT or ERROR goes on to
            // a fresh join.
            boolean init_done = ConferenceStatus.JOINING.equals(information.getConferenceState()) ||
                    ConferenceStatus.JOINED.equals(information.getConferenceState());
            // All three must hold: if the parent's current id is "a", the join targets "a" and the
            // state is JOINED, the existing conference is resolved and no second call is made.
            if (null != currentConferenceId && currentConferenceId.equals(conferenceId) && init_done) {
                logger.d("onCall: join the conference " + conferenceId + " // invalid call ! already calling it");
                logger.d("onCall: btw, the current " + conferenceId + " state is := " + information.getConferenceState());
                // We don't error here, we just don't try to call a second time
                // We still resolve the conference
                solver.resolve(information.getConference());
                joinUnlock();
                return;
            }

            //set a flag that we are waiting to join a conference
            setIsInConference(true);

            Conference conference = information.getConference();

            logger.d("Attempting to join conference alias:=" + conference.getAlias() + " conferenceId:=" + conferenceId);

            logger.d("onNext: having conference");
            // JOINING is set while the lock is still held, and this is the state the duplicate
            // check above reads.
            information.setConferenceState(ConferenceStatus.JOINING);
            information.setConferenceType(LocalConferenceType.CONFERENCE);

            //apply telecom mode onto information
            information.setTelecomMode(getParent().ConferenceConfigurations.telecomMode);

            logger.d("onNext: join with := " + conference.getId() + " " + conference.getAlias());

            // The lock covers only the local state setup; making the conference current and the
            // network join run after it is released.
            joinUnlock();

            setCurrentConferenceIfNotInPreviousConference(information);

            joinConference(options, information).then((result, solver1) -> {
                logger.d("onCall: joinConference done " + result);
                solver.resolve(result);
            }).error(error -> {
                // On failure the state becomes ERROR and a status event carrying the error is
                // posted before the promise is rejected.
                information.setConferenceState(ConferenceStatus.ERROR);

                ConferenceStatusUpdatedEvent event = new ConferenceStatusUpdatedEvent(conference, conference.getState(), error);
                getEventBus().post(event);

                error.printStackTrace();
                solver.reject(error);
            });
        });

        // With an open session the join promise is returned as is; otherwise the returned promise
        // opens the session, then follows the join promise, and an error from either step rejects
        // it.
        if (sessionService.isOpen()) {
            return promise;
        } else {
            return new Promise<>(solver -> {
                logger.d("onCall: joining but the socket is disconnected");
                sessionService.open()
                    .then((ThenPromise<Boolean, Conference>) result -> promise)
                    .then((ThenVoid<Conference>) solver::resolve)
                    .error(solver::reject);
            });
        }
    }
}
