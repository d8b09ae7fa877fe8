/*
 * Sends a batch of participant permission updates for the current conference and resolves true
 * once the server accepts them. createPromise first resets the inherited timeout callbacks. It
 * then rejects with IllegalStateException when there is no conference information, and otherwise
 * wraps the list in a PermissionsUpdateCollection for updatePermissions. The callback-based
 * enqueue path converts any failure using the UPDATE_PERMISSIONS origin.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.models.ParticipantPermissions;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;

import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class UpdatePermissionsPromise extends AbstractPromiseable<Boolean, IRestApiConferenceAccess> {
    /**
     * Sent as given; the list is only stored here and is not checked, so an empty list still
     * produces a request.
     */
    private List<ParticipantPermissions> participantPermissions;

    public UpdatePermissionsPromise(@NonNull final ConferenceService conferenceService,
                                    @NonNull MediaDeviceService mediaDeviceService,
                                    @Nullable IRestApiConferenceAccess service,
                                    @Nullable ConferenceInformation information,
                                    @NonNull EventBus eventBus,
                                    @NonNull List<ParticipantPermissions> participantPermissions) {
        super(conferenceService, mediaDeviceService, service, information, eventBus);
        this.participantPermissions = participantPermissions;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiConferenceAccess iRestApi) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            // Removal comes before sending, and both run before the conference check, so the
            // timeout handling is set up even for a call that is rejected right after.
            removeTimeoutCallbacks();
            sendTimeoutCallbacks();

            ConferenceInformation conference = getInformation();
            // Only the presence of information is checked; the parent's in-conference state is not
            // consulted here.
            if (null == conference) {
                Promise.reject(solver, new IllegalStateException("You're not in a conference"));
                return;
            }

            Call<ResponseBody> user = iRestApi.updatePermissions(
                    conference.getConference().getId(),
                    new IRestApiConferenceAccess.PermissionsUpdateCollection(participantPermissions));

            // A non-null exception means failure and is translated with UPDATE_PERMISSIONS;
            // otherwise the response body is not read and the promise resolves true.
            HttpHelper.enqueue(user, (response, object, exception) -> {
                if (null != exception) {
                    solver.reject(HttpHelper.manageThrowableOrServerError(exception, ServerErrorOrigin.UPDATE_PERMISSIONS));
                } else {
                    solver.resolve(true);
                }
            });
        });
    }
}
