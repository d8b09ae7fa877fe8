/*
 * Sends one DeviceStats record to the telemetry API under the device kind and resolves with a
 * TelemetryAnswer holding the start time, response headers and a 2xx success flag. The stats
 * object goes straight to the upload call with no conference id, and the call is enqueued directly
 * from the solver. A non-null throwable rejects the promise with a TELEMETRY-origin error.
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
import com.calvofen.sdk.services.telemetry.device.DeviceStats;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class TelemetryDeviceInfoPromise extends AbstractPromiseable<TelemetryAnswer<Boolean>, IRestApiTelemetry> {

    /**
     * Sent as given; its own timestamp field is separate from the send time passed to the call.
     */
    private final DeviceStats stats;

    public TelemetryDeviceInfoPromise(@NonNull ConferenceService parent, @NonNull MediaDeviceService mediaDeviceService, @Nullable IRestApiTelemetry provider, @Nullable ConferenceInformation information, @NonNull EventBus eventBus, @NonNull DeviceStats stats) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.stats = stats;
    }

    @NonNull
    @Override
    protected Promise<TelemetryAnswer<Boolean>> createPromise(@NonNull IRestApiTelemetry api) {
        return new Promise<>((PromiseSolver<TelemetryAnswer<Boolean>>) solver -> {
            // The send time here comes from the clock when the call is built, not from
            // stats.timestamp.
            Call<ResponseBody> call = api.upload("device", CalvofenSDK.session().getParticipantId(), System.currentTimeMillis(), stats);

            // Read just after the call is built and stored in the answer as its start time.
            final long original = System.currentTimeMillis();

            HttpHelper.enqueue(call, (response, answer, throwable) -> {
                if (null != throwable) {
                    solver.reject(HttpHelper.manageThrowableOrServerError(throwable, ServerErrorOrigin.TELEMETRY));
                } else {
                    // No response gives code 0 and a false flag; e.g. 201 gives true, 500 gives
                    // false.
                    int code = Opt.of(response).then(Response::code).or(0);
                    TelemetryAnswer<Boolean> telemetryAnswer = new TelemetryAnswer<>(original,
                            Opt.of(response).then(Response::headers).orNull(),
                            code >= 200 && code < 300);
                    solver.resolve(telemetryAnswer);
                }
            });
        });
    }
}
