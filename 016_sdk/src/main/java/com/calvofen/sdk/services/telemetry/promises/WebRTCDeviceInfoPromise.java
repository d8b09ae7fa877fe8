/*
 * Uploads one DeviceStats record to the telemetry endpoint under the "device" type and the current
 * participant id, and turns the outcome into a promise. A transport failure rejects through
 * HttpHelper's error mapping, tagged as telemetry. Any answered request resolves with a
 * TelemetryAnswer holding the send time, the response headers and whether the status was 2xx.
 */
package com.calvofen.sdk.services.telemetry.promises;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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

public class WebRTCDeviceInfoPromise extends AbstractPromiseable<TelemetryAnswer<Boolean>, IRestApiTelemetry> {

    /**
     * Set at construction, so each promise this object creates uploads this same record.
     */
    private final DeviceStats stats;

    public WebRTCDeviceInfoPromise(@NonNull ConferenceService parent, @NonNull MediaDeviceService mediaDeviceService, @NonNull IRestApiTelemetry provider, @Nullable ConferenceInformation information, @NonNull EventBus eventBus, @NonNull DeviceStats stats) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.stats = stats;
    }

    @NonNull
    @Override
    protected Promise<TelemetryAnswer<Boolean>> createPromise(@NonNull IRestApiTelemetry api) {
        return new Promise<>((PromiseSolver<TelemetryAnswer<Boolean>>) solver -> {
            // The current time in milliseconds is sent alongside the stats, separately from the
            // stats' own timestamp.
            Call<ResponseBody> call = api.upload("device", CalvofenSDK.session().getParticipantId(), System.currentTimeMillis(), stats);
            // Taken just before enqueuing, so it marks when the request went out rather than when
            // the answer came back.
            final long original = System.currentTimeMillis();
            HttpHelper.enqueue(call, (response, object, failure) -> {
                if (null != failure) {
                    solver.reject(HttpHelper.manageThrowableOrServerError(failure, ServerErrorOrigin.TELEMETRY));
                } else {
                    //all good
                    int code = Opt.of(response).then(Response::code).or(0);
                    solver.resolve(new TelemetryAnswer<>(
                            original,
                            Opt.of(response).then(Response::headers).orNull(),
                            (code >= 200 && code < 300)
                    ));
                }
            });
        });
    }
}
