/*
 * Leaves the conference held by the shared information. It marks the state LEAVING and posts a
 * status event, closes local media, then sends the leave request. On success it clears the timeout
 * callbacks, marks LEFT, posts a second event and resolves true. A failure in either the media
 * close or the request clears the timeouts, marks ERROR, posts an event carrying the error and
 * rejects.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class LeavePromise extends AbstractPromiseable<Boolean, IRestApiConferenceAccess> {

    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    public LeavePromise(@NonNull ConferenceService parent,
                        @NonNull MediaDeviceService mediaDeviceService,
                        @Nullable IRestApiConferenceAccess provider,
                        @Nullable ConferenceInformation information,
                        @NonNull EventBus eventBus) {
        super(parent, mediaDeviceService, provider, information, eventBus);
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiConferenceAccess api) {
        return new Promise<>(solver -> {
            //leave the mConference
            ConferenceInformation infos = getInformation();
            // With no information nothing is changed or posted; the promise is simply rejected
            // with NotInConferenceException.
            if (infos == null) {
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            Conference conference = infos.getConference();
            String conferenceId = infos.getConference().getId();

            // LEAVING is set and announced before any asynchronous work, so listeners see it while
            // media is still closing.
            infos.setConferenceState(ConferenceStatus.LEAVING);

            ConferenceStatusUpdatedEvent event = new ConferenceStatusUpdatedEvent(conference, conference.getState());
            getEventBus().post(event);

            log("Attempting to leave mConference with mConference id " + conferenceId);

            // The Retrofit call is only built here; it is sent by HttpHelper.promise once
            // closeMedia has resolved.
            Call<ResponseBody> user = api.leave(conferenceId, new IRestApiConferenceAccess.LeaveBody());
            closeMedia()
                    .then((ThenPromise<Boolean, HttpHelper.HttpAnswer<ResponseBody>>) result -> HttpHelper.promise(user, ServerErrorOrigin.LEAVE))
                    .then((ThenVoid<HttpHelper.HttpAnswer<ResponseBody>>) answer -> {
                        // The status code is logged as 0 when the answer or its response is null.
                        logger.d("Conference left successfully " + Opt.of(answer).then(a -> a.response).then(a -> a.code()).or(0));
                        removeTimeoutCallbacks();
                        infos.setConferenceState(ConferenceStatus.LEFT);

                        ConferenceStatusUpdatedEvent event2 = new ConferenceStatusUpdatedEvent(conference, conference.getState());
                        getEventBus().post(event2);
                        solver.resolve(true);
                    })
            .error(e -> {
                logger.d("Something went wrong while leaving the mConference");
                removeTimeoutCallbacks();
                infos.setConferenceState(ConferenceStatus.ERROR);
                ConferenceStatusUpdatedEvent event1 = new ConferenceStatusUpdatedEvent(conference, conference.getState(), e);
                getEventBus().post(event1);
                solver.reject(e);
            });
        });
    }
}
