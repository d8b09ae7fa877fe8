/*
 * Declines a conference invitation through the conference access REST endpoint and exposes the
 * outcome as a Promise. createPromise logs the id, builds the decline call and lets HttpHelper run
 * it as a promise. Any answer HttpHelper passes to then resolves true. Its errors go to the solver
 * unchanged.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;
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

/**
 * Declines the invitation to conferenceId. Resolves true once the server took the decline; its
 * errors reject with the DECLINE origin.
 */
public class DeclinePromise extends AbstractPromiseable<Boolean, IRestApiConferenceAccess> {

    /**
     * Given at construction. It appears both in the log line and in the decline request.
     */
    @NonNull
    private final String conferenceId;

    public DeclinePromise(@NonNull ConferenceService parent,
                          @NonNull MediaDeviceService mediaDeviceService,
                          @Nullable IRestApiConferenceAccess provider,
                          @Nullable ConferenceInformation information,
                          @NonNull EventBus eventBus,
                          @NonNull String conferenceId) {
        // The base class keeps the parent, media service, provider, information and bus. This
        // class itself uses only the api handed to createPromise and the log helper.
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.conferenceId = conferenceId;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiConferenceAccess api) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            log("Declining conference " + conferenceId);

            Call<ResponseBody> decline = api.decline(conferenceId);
            // The response body and status are not read here, so any answer HttpHelper delivers
            // counts as success.
            HttpHelper.promise(decline, ServerErrorOrigin.DECLINE)
                    .then((ThenVoid<HttpHelper.HttpAnswer<ResponseBody>>) answer -> solver.resolve(true))
                    .error(solver::reject);
        });
    }
}
