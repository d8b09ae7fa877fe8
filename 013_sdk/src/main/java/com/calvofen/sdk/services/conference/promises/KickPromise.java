/*
 * Asks the server to remove one participant from a conference through the kick endpoint. It
 * resolves true when the request callback reports no exception and otherwise rejects with the
 * error mapped for the KICK origin.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class KickPromise extends AbstractPromiseable<Boolean, IRestApiConferenceAccess> {

    private final String TAG = KickPromise.class.getSimpleName();

    private final Participant participant;
    private final String conferenceId;

    public KickPromise(@NonNull ConferenceService parent,
                       @NonNull MediaDeviceService mediaDeviceService,
                       @Nullable IRestApiConferenceAccess provider,
                       @Nullable ConferenceInformation information,
                       @NonNull EventBus eventBus,
                       @NonNull String conferenceId, @NonNull Participant participant) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.participant = participant;
        this.conferenceId = conferenceId;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiConferenceAccess api) {
        return new Promise<>(solver -> {
            // The constructor's @NonNull is not enforced, so a null id is rejected here before any
            // request is built.
            if (null == conferenceId) {
                Promise.reject(solver, new IllegalStateException("You're not in a conference"));
                return;
            }

            Call<ResponseBody> kickRequest = api.kick(conferenceId, participant.getId());
            // Only the presence of an exception in the callback decides the outcome; the response
            // body is never read.
            HttpHelper.enqueue(kickRequest, ((response, object, exception) -> {
                if (null != exception) {
                    solver.reject(HttpHelper.manageThrowableOrServerError(exception, ServerErrorOrigin.KICK));
                } else {
                    solver.resolve(true);
                }
            }));
        });
    }
}
