/*
 * Asks the server for the status of the current conference and resolves with only the participants
 * whose status is CONNECTING, wrapped in a ConferenceParticipantsInvitedResult. The request goes
 * through HttpHelper.enqueue, whose callback either rejects with an error mapped to
 * CONFERENCE_STATUS or filters the returned user list. Nothing is posted on the event bus by this
 * class.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.events.restapi.ConferenceStatusResult;
import com.calvofen.sdk.events.sdk.ConferenceParticipantsInvitedResult;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiOutConference;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.ConferenceUtils;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class GetConferenceStatus extends AbstractPromiseable<ConferenceParticipantsInvitedResult, IRestApiOutConference> {
    public GetConferenceStatus(@NonNull ConferenceService parent,
                               @NonNull MediaDeviceService mediaDeviceService,
                               @Nullable IRestApiOutConference provider,
                               @Nullable ConferenceInformation information,
                               @NonNull EventBus eventBus) {
        super(parent, mediaDeviceService, provider, information, eventBus);
    }

    @Override
    protected @NonNull
    Promise<ConferenceParticipantsInvitedResult> createPromise(@NonNull IRestApiOutConference api) {
        return new Promise<>((PromiseSolver<ConferenceParticipantsInvitedResult>) solver -> {
            // Requires held information with a conference: unlike the other status and history
            // requests, there is no empty-id fallback here, so a missing conference fails before
            // any request is sent.
            Call<ConferenceStatusResult> user = api.conferenceStatus(getInformation().getConference().getId());

            HttpHelper.enqueue(user, (response, object, throwable) -> {
                if (null != throwable) {
                    log("Error while retrieving conference participants status");

                    // The throwable is passed through manageThrowableOrServerError with the
                    // CONFERENCE_STATUS origin, so callers receive the SDK's server-error form
                    // instead of the raw exception.
                    solver.reject(HttpHelper.manageThrowableOrServerError(throwable, ServerErrorOrigin.CONFERENCE_STATUS));
                } else {
                    //retrieve the participants from the call
                    List<Participant> participants =
                            ConferenceUtils.getConferenceUserInState((List) Opt.of(object).then(ConferenceStatusResult::getConferenceUsers).or(new ArrayList<>()), ConferenceParticipantStatus.CONNECTING);

                    log("Successfully retrieved connecting users");

                    //resolve with the event
                    ConferenceParticipantsInvitedResult event = new ConferenceParticipantsInvitedResult(participants);
                    solver.resolve(event);
                }
            });
        });
    }
}
