/*
 * Shares one telemetry configuration load among calls that overlap. Each call queues its solver,
 * and only the call that finds itself alone in the queue builds a TelemetryConfigurationPromise.
 * When that promise settles, every queued solver gets the same configuration or the same error.
 * The queue is then empty, so a later call loads again.
 */
package com.calvofen.sdk.services.telemetry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.telemetry.promises.TelemetryConfigurationPromise;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;

import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class TelemetryConfigurationLoader {

    /**
     * Solvers waiting on the current load, in call order. It is non-empty only while a load is
     * running.
     */
    private CopyOnWriteArrayList<Solver<TelemetryConfiguration>> awaiting = new CopyOnWriteArrayList<>();

    public Promise<TelemetryConfiguration> loadConfiguration(@NonNull ConferenceService conferenceService,
                                                             @NonNull MediaDeviceService media,
                                                             @Nullable IRestApiTelemetry restApiTelemetry,
                                                             @Nullable ConferenceInformation information,
                                                             @NonNull EventBus bus) {
        return new Promise<>(solver -> {
            pushSolver(solver);

            // A second call during a pending load sees size 2 and returns, so its solver is
            // settled by the running load. The arguments passed with that later call are not used.
            if (awaiting.size() > 1)
                return;

            // Built only by the first caller of a batch. Success goes to flush, failure to error,
            // and both drain the same queue.
            Promise<TelemetryConfiguration> telemetryPromise = new TelemetryConfigurationPromise(conferenceService, media, restApiTelemetry, information, bus).createPromise();
            telemetryPromise.then(this::flush).error(this::error);
        });
    }

    private void pushSolver(@NonNull Solver<TelemetryConfiguration> solver) {
        awaiting.add(solver);
    }

    /**
     * The configuration, null included, is passed to every solver unchanged.
     */
    private void flush(@Nullable TelemetryConfiguration telemetryConfiguration) {
        Solver<TelemetryConfiguration> solver;
        while ((solver = nextSolver()) != null) {
            solver.resolve(telemetryConfiguration);
        }
        // Each solver is removed before settling so that the next call starts a fresh request.
    }

    @Nullable
    private synchronized Solver<TelemetryConfiguration> nextSolver() {
        return awaiting.isEmpty() ? null : awaiting.remove(0);
    }

    private void error(@NonNull Throwable throwable) {
        Solver<TelemetryConfiguration> solver;
        while ((solver = nextSolver()) != null) {
            solver.reject(throwable);
        }
        // Removed the same way after an error, so a failed load can be retried.
    }
}
