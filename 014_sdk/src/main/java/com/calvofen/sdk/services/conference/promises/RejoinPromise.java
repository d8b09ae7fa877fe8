/*
 * Rejoins a conference by stopping local media, sending a leave request for the conference id and
 * then calling the parent's join with the same options. The join runs whether the leave request
 * succeeds or fails. The promise resolves true when the join succeeds, and rejects with the
 * stopMedia error or the join error. Without conference information it rejects with
 * NotInConferenceException and does nothing else.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class RejoinPromise extends AbstractPromiseable<Boolean, IRestApiConferenceAccess> {
    private final String conferenceId;
    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());


    @NonNull
    private final ConferenceJoinOptions options;


    public RejoinPromise(@NonNull ConferenceService conferenceService,
                         @NonNull MediaDeviceService mediaDeviceService,
                         @Nullable IRestApiConferenceAccess conferenceAccess,
                         @Nullable ConferenceInformation information,
                         @NonNull EventBus bus,
                         @NonNull ConferenceJoinOptions options) {
        super(conferenceService, mediaDeviceService, conferenceAccess, information, bus);
        // Falls back to an empty string when the options yield no conference id.
        this.conferenceId = Opt.of(options).then(ConferenceJoinOptions::getConferenceId).or("");
        this.options = options;
    }

    @NonNull
    @Override
    protected Promise<Boolean> createPromise(@NonNull IRestApiConferenceAccess api) {
        return new Promise<>(solver ->
        {
            ConferenceInformation infos = getInformation();

            if (null == infos) {
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            // Set before media is stopped and before the leave request is built.
            infos.setConferenceState(ConferenceStatus.JOINING);
            infos.setConferenceType(LocalConferenceType.CONFERENCE);

            // The call is only built here; it is passed to HttpHelper.promise once media has
            // stopped.
            final Call<ResponseBody> user = api.leave(conferenceId, new IRestApiConferenceAccess.LeaveBody());

            // Shared by the success and error branches of the leave request, so a failed leave
            // still leads to a join.
            Runnable afterLeave = () -> getParent().join(options)
                    .then(result -> {
                log("Rejoin - sending JOIN for mConference id " + conferenceId + " SUCCESS");
                solver.resolve(true);
            })
                    .error(error -> {
                log("Rejoin - sending JOIN for mConference id " + conferenceId + " FAILED with error " + error.getMessage());
                solver.reject(error);
            });

            log("Rejoin - stopping media, sending LEAVE and then JOIN " + conferenceId);
            this.stopMedia()
                    .then(result -> {
                        log("Rejoin - sending LEAVE for mConference id " + conferenceId);

                        HttpHelper.promise(user, ServerErrorOrigin.LEAVE)
                                .then(answer -> {
                            // Logs the HTTP status code, or 0 when the answer carries no response.
                            logger.d("Rejoin left send successfully " + Opt.of(answer).then(it -> it.response).then(it -> it.code()).or(0));

                            afterLeave.run();
                        })
                                .error(error -> {
                            logger.d("Rejoin Something went wrong while sending leave");

                            afterLeave.run();
                        });
                    }).error(error -> {
                // A stopMedia failure rejects at once: neither leave nor join is sent.
                logger.d("Rejoin fail with exception " + error.getMessage());
                solver.reject(error);
            });


        });
    }
}
