/*
 * Fetches the telemetry configuration and resolves in every branch, never rejecting: a failed call
 * or a missing body resolves with a default configuration built from 30L. Errors are only logged.
 */
package com.calvofen.sdk.services.telemetry.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class TelemetryConfigurationPromise extends AbstractPromiseable<TelemetryConfiguration, IRestApiTelemetry> {
    private static final CalvofenLogger Logger = new CalvofenLogger(TelemetryConfigurationPromise.class.getSimpleName());

    public TelemetryConfigurationPromise(@NonNull ConferenceService parent, @NonNull MediaDeviceService mediaDeviceService, @Nullable IRestApiTelemetry provider, @Nullable ConferenceInformation information, @NonNull EventBus eventBus) {
        super(parent, mediaDeviceService, provider, information, eventBus);
    }

    @NonNull
    @Override
    protected Promise<TelemetryConfiguration> createPromise(@NonNull IRestApiTelemetry api) {
        return new Promise<>((PromiseSolver<TelemetryConfiguration>) solver -> {
            // The call is made directly in the solver, with no background posting, unlike the file
            // uploads.
            Call<TelemetryConfiguration> call = api.configuration();
            HttpHelper.enqueue(call, (response, answer, throwable) -> {
                if (null != throwable) {
                    // The throwable is logged but not passed on; the body check below still runs,
                    // so a failure with no body gets the default.
                    Logger.e("creating default configuration due to issue", throwable);
                }

                // Any missing body, whether from an error or an empty response, becomes
                // TelemetryConfiguration(30L), so callers always receive a configuration.
                if (null == answer) {
                    answer = new TelemetryConfiguration(30L);
                }

                solver.resolve(answer);
            });
        });
    }
}
