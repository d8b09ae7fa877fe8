/*
 * Sends the requested per-participant qualities to the simulcast endpoint of a conference and
 * resolves true only for a 2xx status. Request errors are passed through as rejections.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiSimulcast;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.simulcast.ParticipantQuality;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.net.HttpURLConnection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class SimulcastPromiseable extends AbstractPromiseable<Boolean, IRestApiSimulcast> {
    private final String conferenceId;

    /**
     * May be null and is placed into the request body as given.
     */
    private List<ParticipantQuality> requested = null;

    public SimulcastPromiseable(@NonNull ConferenceService parent,
                                @NonNull MediaDeviceService mediaDeviceService,
                                @Nullable IRestApiSimulcast provider,
                                @Nullable ConferenceInformation information,
                                @NonNull EventBus eventBus,
                                @Nullable List<ParticipantQuality> requested) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        // Captured at construction; an empty id is sent when the information, its conference or
        // the id is null.
        conferenceId = Opt.of(information).then(ConferenceInformation::getConference)
                .then(Conference::getId)
                .or("");
        this.requested = requested;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiSimulcast api) {
        return new Promise<>(solver -> {
            Call<Boolean> observable = api.simulcast(conferenceId, new IRestApiSimulcast.ParticipantExpectedQualityBody(requested));
            HttpHelper.promise(observable, ServerErrorOrigin.SIMULCAST)
                    .then((ThenVoid<HttpHelper.HttpAnswer<Boolean>>) answer -> {
                        // A null answer or response falls back to 400, so it resolves false; 204
                        // resolves true, 302 false. The Boolean body is ignored.
                        int code = Opt.of(answer).then(a -> a.response).then(f -> f.code()).or(HttpURLConnection.HTTP_BAD_REQUEST);
                        solver.resolve(code >= 200 && code < 300);
                    }).error(solver::reject);
        });
    }
}
