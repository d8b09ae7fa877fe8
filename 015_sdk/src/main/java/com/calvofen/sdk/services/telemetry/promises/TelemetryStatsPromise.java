/*
 * Uploads one telemetry stats sample as JSON and resolves with a TelemetryAnswer holding the send
 * time, the response headers and whether the status was 2xx. The constructor only stores the
 * sample. createPromise serializes it and builds the upload call from the sample's conference id
 * and timestamp and the session's participant id. It then enqueues the call through HttpHelper. A
 * throwable in the callback rejects the promise with a TELEMETRY-tagged error; any other outcome
 * resolves it.
 */
package com.calvofen.sdk.services.telemetry.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.telemetry.TelemetryAnswer;
import com.calvofen.sdk.telemetry.TelemetryStats;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Sends one stats sample under the "webrtc" type, at the sample's own timestamp. The answer's
 * flag is true only for a 2xx status.
 */
public class TelemetryStatsPromise extends AbstractPromiseable<TelemetryAnswer<Boolean>, IRestApiTelemetry> {

    private final TelemetryStats telemetryStats;

    public TelemetryStatsPromise(@NonNull ConferenceService parent, @NonNull MediaDeviceService mediaDeviceService, @Nullable IRestApiTelemetry provider, @Nullable ConferenceInformation information, @NonNull EventBus eventBus, @NonNull TelemetryStats telemetryStats) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.telemetryStats = telemetryStats;
    }

    @NonNull
    @Override
    protected Promise<TelemetryAnswer<Boolean>> createPromise(@NonNull IRestApiTelemetry api) {
        return new Promise<>((PromiseSolver<TelemetryAnswer<Boolean>>) solver -> {
            // The sample is serialized to JSON text before the call is built, so this happens
            // before any network work starts.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), telemetryStats.toJson().toString());
            Call<ResponseBody> call = api.upload("webrtc", telemetryStats.getConferenceId(),
                    CalvofenSDK.session().getParticipantId(), telemetryStats.getTimestamp(), body);

            // Taken just before enqueueing, so the answer records when the request left, not when
            // its response arrived.
            final long original = System.currentTimeMillis();

            HttpHelper.enqueue(call, (response, answer, throwable) -> {
                if (null != throwable) {
                    solver.reject(HttpHelper.manageThrowableOrServerError(throwable, ServerErrorOrigin.TELEMETRY));
                } else {
                    // A null response yields code 0, which falls outside 200 to 299, so the flag
                    // is false. For example, 204 gives true and 304 gives false.
                    int code = Opt.of(response).then(Response::code).or(0);
                    solver.resolve(new TelemetryAnswer<>(original,
                            Opt.of(response).then(Response::headers).orNull(),
                            code >= 200 && code < 300));
                }
            });
        });
    }
}
