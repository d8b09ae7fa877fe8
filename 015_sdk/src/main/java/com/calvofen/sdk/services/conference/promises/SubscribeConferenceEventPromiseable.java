/*
 * Subscribes to server-pushed events for conferences identified by an alias, and exposes the
 * outcome as a Promise. The alias is fixed at construction. createPromise logs it, issues the
 * subscription call and lets HttpHelper run it. Any answer HttpHelper passes on resolves true, and
 * its errors go to the solver unchanged.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiOutConference;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

/**
 * Subscribes to the events of the conferences using conferenceAlias, which the server then pushes.
 * Resolves true once the server took the subscription.
 */
public class SubscribeConferenceEventPromiseable extends AbstractPromiseable<Boolean, IRestApiOutConference> {

    /**
     * The alias is sent as given and is also written to the log.
     */
    @NonNull
    private final String conferenceAlias;

    public SubscribeConferenceEventPromiseable(@NonNull ConferenceService parent,
                                               @NonNull MediaDeviceService mediaDeviceService,
                                               @Nullable IRestApiOutConference provider,
                                               @NonNull String conferenceAlias,
                                               @NonNull EventBus eventBus) {
        // Null is passed as the information, so this subscription does not depend on being in a
        // conference.
        super(parent, mediaDeviceService, provider, null, eventBus);
        this.conferenceAlias = conferenceAlias;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiOutConference api) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            log("Subscribing to conference events of " + conferenceAlias);

            // Built inside the executor, so the request is sent only when the promise runs.
            Call<ResponseBody> request = api.subscribeConferenceEvent(conferenceAlias);
            // The response body is ignored, and errors are tagged with the SUBSCRIBE origin by
            // HttpHelper.
            HttpHelper.promise(request, ServerErrorOrigin.SUBSCRIBE)
                    .then((ThenVoid<HttpHelper.HttpAnswer<ResponseBody>>) answer -> solver.resolve(true))
                    .error(solver::reject);
        });
    }
}
