/*
 * Fetches the telemetry configuration from the REST endpoint and exposes it as a promise. A
 * request failure does not reject the promise. Instead, the error is logged and the promise
 * resolves with a locally built default, so callers waiting on the configuration keep going even
 * when the server cannot be reached.
 */
package com.calvofen.sdk.services.telemetry.promises;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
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

    public TelemetryConfigurationPromise(@NonNull ConferenceService parent, @NonNull MediaDeviceService mediaDeviceService, @NonNull IRestApiTelemetry provider, @Nullable ConferenceInformation information, @NonNull EventBus eventBus) {
        super(parent, mediaDeviceService, provider, information, eventBus);
    }

    @NonNull
    @Override
    public Promise<TelemetryConfiguration> createPromise() {
        return new Promise<>((PromiseSolver<TelemetryConfiguration>) solver -> {
            Call<TelemetryConfiguration> configuration = getApiRestCall().configuration();

            // HttpHelper hands back the response, the parsed body and any failure. Only the
            // failure decides between the server body and the fallback.
            HttpHelper.enqueue(configuration, (response, object, failure) -> {
                if (null != failure) {
                    Log.e(TelemetryConfigurationPromise.class.getSimpleName(), "creating default configuration due to issue", failure);
                    //fall back to a default configuration
                    object = new TelemetryConfiguration(30L);
                }
                // Both paths reach this line, so it is the single point where the promise settles.
                solver.resolve(object);
            });
        });
    }
}
