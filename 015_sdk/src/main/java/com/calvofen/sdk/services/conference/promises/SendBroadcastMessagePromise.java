/*
 * Broadcasts a text message to a conference through the messaging REST endpoint and exposes the
 * outcome as a Promise. The conference id and text are fixed at construction. createPromise wraps
 * the text into a message body and sends it for that id. HttpHelper runs the call: any answer it
 * passes on resolves true, and any error it reports rejects the promise unchanged.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiMessaging;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

/**
 * Sends a message to every participant of conferenceId. Resolves true once the server took it;
 * its errors reject with the SEND origin.
 */
public class SendBroadcastMessagePromise extends AbstractPromiseable<Boolean, IRestApiMessaging> {

    /**
     * Target of the broadcast, used as the request's conference identifier.
     */
    @NonNull
    private final String conferenceId;
    /**
     * Raw text. It is put into IRestApiMessaging.MessageBody only when the request is built.
     */
    @NonNull
    private final String message;

    public SendBroadcastMessagePromise(@NonNull ConferenceService parent,
                                       @NonNull MediaDeviceService mediaDeviceService,
                                       @Nullable IRestApiMessaging provider,
                                       @Nullable ConferenceInformation information,
                                       @NonNull EventBus eventBus,
                                       @NonNull String conferenceId,
                                       @NonNull String message) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.conferenceId = conferenceId;
        this.message = message;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiMessaging api) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            // The call is created inside the executor, so nothing is sent until the promise runs.
            Call<ResponseBody> broadcast = api.broadcast(conferenceId, new IRestApiMessaging.MessageBody(message));
            // The response body is ignored. Resolution depends only on HttpHelper taking the then
            // path rather than error.
            HttpHelper.promise(broadcast, ServerErrorOrigin.SEND)
                    .then((ThenVoid<HttpHelper.HttpAnswer<ResponseBody>>) answer -> solver.resolve(true))
                    .error(solver::reject);
        });
    }
}
