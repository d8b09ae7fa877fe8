/*
 * Joins a conference by id using the caller's join options, and resolves with the joined
 * Conference. Inside a join lock it checks the video forwarding settings, fills the shared
 * ConferenceInformation and decides whether the conference is already being joined. It then
 * releases the lock and hands the server join to joinConference. When the session service reports
 * it is not open, the join promise is returned from the then of sessionService.open(), so its
 * result reaches the outer solver only after the session opens.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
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

    /**
     * Requested conference id; compared with the parent's current id to detect a repeated join.
     */
    private final String conferenceId;
    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());
    /**
     * Supplies the access token, participant type, spatial audio, listen type and video forwarding
     * settings applied below.
     */
    @NonNull
    private final ConferenceJoinOptions options;
    /**
     * Only used at the end of createPromise, to decide whether the session must be opened before
     * the join result is passed on.
     */
    private SessionService sessionService;

    public JoinPromise(@NonNull ConferenceService conferenceService,
                       @NonNull SessionService sessionService,
                       @NonNull MediaDeviceService mediaDeviceService,
                       @Nullable IRestApiConferenceAccess conferenceAccess,
                       @Nullable ConferenceInformation information,
                       @NonNull EventBus bus,
                       @NonNull String conferenceId,
                       @NonNull ConferenceJoinOptions options) {
        super(conferenceService, mediaDeviceService, conferenceAccess, information, bus);

        this.sessionService = sessionService;
        this.conferenceId = conferenceId;
        this.options = options;
    }

    @NonNull
    @Override
    protected Promise<Conference> createPromise(@NonNull IRestApiConferenceAccess api) {
        // Every exit from this body releases the join lock: the two rejected-option branches, the
        // early return and the normal path before the network join.
        Promise<Conference> out = new Promise<>((solver)  -> {
            // Held across the state checks and updates below. It is released on rejected options,
            // on the early return and before the server join starts.
            joinLock();

            // Reuses or creates the information for this id with the options' access token.
            // Participant type, spatial audio and listen type are set even when the call later
            // returns early.
            final ConferenceInformation information = createOrSetConferenceWithParams(conferenceId, null, options.getAccessToken());
            information.setConferenceParticipantType(this.options.getConferenceParticipantType());
            information.setSpatialAudio(this.options.isSpatialAudio());
            information.setListenType(this.options.getListenType());
            //check the current conference id to be sure we don't enter a conference we're already in
            final String currentConferenceId = getParent().getConferenceId();

            // A null limit passes the check below and is stored as is; only negative values are
            // refused.
            Integer maxStreams = this.options.getMaxVideoForwarding();
            VideoForwardingStrategy forwarding = this.options.getVideoForwardingStrategy();

            // CLOSEST_USER needs spatial audio, so spatial audio off with CLOSEST_USER is refused.
            // The lock is released before throwing so a failed join does not leave it held.
            if (!this.options.isSpatialAudio() && forwarding == VideoForwardingStrategy.CLOSEST_USER) {
                joinUnlock();
                throw new IllegalStateException(ErrorMessages.joinVideoForwardingStrategyError());
            } else if (null != maxStreams && maxStreams < 0) {
                joinUnlock();
                throw new IllegalStateException(ErrorMessages.joinForwardingMaxStreamsError(maxStreams));
            }

            // Forwarding settings reach the information only after both checks pass.
            information.getVideoForwarding().setVideoForwardingStrategy(forwarding);
            information.getVideoForwarding().setMaxVideoForwarding(maxStreams);


            // True when this conference's information is already JOINING or JOINED.
            final boolean init_done = ConferenceStatus.JOINING.equals(information.getConferenceState()) || ConferenceStatus.JOINED.equals(information.getConferenceState());
            // Short-circuits only when all four hold: same id as the current conference, joining
            // or joined state, and no rejoin under way. A rejoin, or a state such as ERROR, falls
            // through to a full join.
            if (null != currentConferenceId && currentConferenceId.equals(conferenceId) && init_done && !getParent().isRejoining())
            {
                logger.d("onCall: join the conference " + conferenceId + " // invalid call ! already calling it");
                logger.d("onCall: btw, the current " + conferenceId + " state is := " + information.getConferenceState());

                // Resolves with the existing conference and does no server call.
                solver.resolve(information.getConference());
                joinUnlock();
                return;
            }
            // Marked as in a conference before the server answers.
            setIsInConference(true);

            final Conference conference = information.getConference();
            logger.d("Attempting to join conference " + "alias:=" + conference.getAlias() + " conferenceId:=" + conferenceId);
            logger.d("onNext: having conference");

            // Once JOINING is stored, a second call for the same id that reaches the check above
            // resolves early instead of joining twice.
            information.setConferenceState(ConferenceStatus.JOINING);
            information.setConferenceType(LocalConferenceType.CONFERENCE);

            information.setTelecomMode(getParent().ConferenceConfigurations.telecomMode);


            logger.d("onNext: join with := " + conference.getId() + " " + conference.getAlias());

            // The lock is released before the network join, so it is not held while waiting for
            // the server.
            joinUnlock();

            setCurrentConferenceIfNotInPreviousConference(information);

            joinConference(options, information)
                    .then((result, internalSolver) -> {
                        logger.d("onCall: joinConference done " + result);
                        solver.resolve(result);
                    })
                    .error(error -> {
                // On failure the state becomes ERROR and a status event carrying the error is
                // posted before the promise is rejected.
                information.setConferenceState(ConferenceStatus.ERROR);
                //add the error to the status update to complete the flow
                final ConferenceStatusUpdatedEvent event = new ConferenceStatusUpdatedEvent(conference, conference.getState(), error);

                getEventBus().post(event);
                error.printStackTrace();

                solver.reject(error);
            });
        });


        if (sessionService.isOpen()) {
            return out;
        } else {
            return new Promise<>((solver) ->
            {
                logger.d("onCall: joining but the socket is disconnected");

                sessionService.open()
                        .then(ignore -> out)
                        .then((ThenVoid<Conference>) solver::resolve)
                        .error(solver::reject);
            });
        }
    }
}
