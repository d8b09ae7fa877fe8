/*
 * Starts a replay of a recorded conference from an offset. It posts the replay request, and the
 * server answers with the id and alias of the conference to join. The information for that
 * returned id is set up as a listener-only REPLAY, with an owner token when the replay is
 * protected. That information is then made current and joined through joinConference, and join
 * errors mark it ERROR and post a status event.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.token.AccessToken;
import com.calvofen.sdk.events.restapi.ReplayConferenceResult;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.json.SdkConferenceReplayBody;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class ReplayPromise extends AbstractPromiseable<Conference, IRestApiConferenceAccess> {
    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    private final String conferenceId;

    /**
     * Sent unchanged in the replay request body.
     */
    private final long offset;

    public ReplayPromise(@NonNull ConferenceService parent,
                         @NonNull MediaDeviceService mediaDeviceService,
                         @Nullable IRestApiConferenceAccess provider,
                         @Nullable ConferenceInformation information,
                         @NonNull EventBus eventBus,
                         @NonNull String conferenceId,
                         long offset) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.conferenceId = conferenceId;
        this.offset = offset;
    }

    @Override
    @NonNull
    protected Promise<Conference> createPromise(@NonNull IRestApiConferenceAccess api) {


        return new Promise<Conference>(solver -> {
            // This information for the requested id is only used in the success log line.
            ConferenceInformation information = getConferenceInformation(conferenceId);

            // REST API call
            Call<ReplayConferenceResult> user = api.replay(conferenceId, new SdkConferenceReplayBody(offset));
            HttpHelper.enqueue(user, ((response, object, exception) -> {
                // A missing body or conferenceId counts as failure. An IllegalStateException is
                // created when there is no exception, so the error mapping always gets a non-null
                // throwable, and the rejection uses the CREATE origin.
                if (null != exception || null == object || null == object.conferenceId) {
                    if (null == exception)
                        exception = new IllegalStateException("invalid object received in replay promise");

                    log("Error while replay conference : creation process part");
                    solver.reject(HttpHelper.manageThrowableOrServerError(exception, ServerErrorOrigin.CREATE));
                    return;
                }

                logger.d("Success server answer for replaying mConference with id: " + conferenceId + "at offset: " + offset + " given := " + object.conferenceId + " " + object.conferenceAlias + " " + information);

                // The replay is looked up by the id the server returned, which the code does not
                // assume matches the requested id, and its conference takes the server's id and
                // alias.
                ConferenceInformation replay = getConferenceInformation(object.conferenceId);
                Conference conference = replay.getConference().setConferenceId(object.conferenceId).setConferenceAlias(object.conferenceAlias);

                replay.setConferenceParticipantType(ConferenceParticipantType.LISTENER);
                replay.setConferenceType(LocalConferenceType.REPLAY);
                // The join options mirror the listener role set on the information and pass
                // Constraints(false).
                ConferenceJoinOptions options = new ConferenceJoinOptions.Builder(replay.getConference())
                        .setConferenceParticipantType(ConferenceParticipantType.LISTENER)
                        .setConstraints(new Constraints(false)).build();

                // Only protected replays replace the access token, using the owner token from the
                // response; otherwise the existing token is left as it is.
                if (object.isProtected) {
                    final AccessToken token = new AccessToken(object.ownerToken);
                    replay.setConferenceAccessToken(token);
                }

                // The replay is made current before the join starts, in the same order JoinPromise
                // uses.
                setCurrentConferenceIfNotInPreviousConference(replay);

                joinConference(options, replay).then((result, solver1) -> solver.resolve(result)).error(error -> {
                    replay.setConferenceState(ConferenceStatus.ERROR);
                    ConferenceStatusUpdatedEvent event = new ConferenceStatusUpdatedEvent(conference, conference.getState(), error);
                    getEventBus().post(event);

                    solver.reject(error);
                });
            }));
        });
    }
}
