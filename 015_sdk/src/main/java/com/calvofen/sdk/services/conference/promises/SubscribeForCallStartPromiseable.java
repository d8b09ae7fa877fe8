/*
 * Subscribes to the start of the call of the current conference and exposes the outcome as a
 * Promise. The conference id is not passed in but read through the ConferenceInformation held by
 * the base class. The subscription call goes through HttpHelper: any answer it passes on resolves
 * true, and its errors go to the solver unchanged, under the SUBSCRIBE origin.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiOutConference;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

/**
 * Subscribes to the start of the call of the given conference. Resolves true once the server took
 * the subscription.
 */
public class SubscribeForCallStartPromiseable extends AbstractPromiseable<Boolean, IRestApiOutConference> {

    /**
     * Takes no conference id. The target is whatever conference the information holds when the
     * promise runs.
     */
    public SubscribeForCallStartPromiseable(@NonNull ConferenceService parent,
                                            @NonNull MediaDeviceService mediaDeviceService,
                                            @Nullable IRestApiOutConference provider,
                                            @Nullable ConferenceInformation information,
                                            @NonNull EventBus eventBus) {
        super(parent, mediaDeviceService, provider, information, eventBus);
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiOutConference api) {
        // The lookup happens inside the executor, so the conference current at execution time is
        // used, not the one at construction.
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            // The id of a missing information or conference falls back to "", and the request is
            // still sent for the server to refuse.
            String conferenceId = Opt.of(getInformation()).then(ConferenceInformation::getConference).then(Conference::getId).or("");

            // With the empty fallback, the request still goes out and any refusal arrives through
            // HttpHelper's error path.
            Call<ResponseBody> request = api.subscribeForCallStart(conferenceId);
            HttpHelper.promise(request, ServerErrorOrigin.SUBSCRIBE)
                    .then((ThenVoid<HttpHelper.HttpAnswer<ResponseBody>>) answer -> solver.resolve(true))
                    .error(solver::reject);
        });
    }
}
