/*
 * Sends a batch of telemetry objects as one JSON request and exposes the outcome as a Promise.
 * createPromise merges the objects into one JSON object keyed by timestamp, hands the body to the
 * ITelemetryAPICallback, enqueues the call through HttpHelper, and resolves with a TelemetryAnswer
 * or rejects on a transport error.
 */
package com.calvofen.sdk.services.telemetry.promises;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.services.telemetry.TelemetryAnswer;
import com.calvofen.sdk.telemetry.ITelemetryObject;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class TelemetryBatchPromise {
    private final static CalvofenLogger Logger = new CalvofenLogger(TelemetryBatchPromise.class.getSimpleName());

    private final @NonNull List<ITelemetryObject> telemetryStats;
    private final @NonNull ITelemetryAPICallback provider;

    public TelemetryBatchPromise(@NonNull List<ITelemetryObject> telemetryStats, @NonNull ITelemetryAPICallback provider) {
        this.telemetryStats = telemetryStats;
        this.provider = provider;
    }

    public @NonNull Promise<TelemetryAnswer<Boolean>> createPromise() {
        return new Promise<>((PromiseSolver<TelemetryAnswer<Boolean>>) solver -> {
            JsonObject main = new JsonObject();
            for (ITelemetryObject telemetryObject : telemetryStats) {
                try {
                    // Keys are timestamps. A stat stamped in the same millisecond as an earlier
                    // one takes the next free millisecond, so both are sent: two stats at 1000
                    // go as 1000 and 1001.
                    long key = telemetryObject.getTimestamp();
                    while (main.has("" + key)) key++;
                    // toJson runs here and again in the log line; a throw from either skips the
                    // rest of that stat, but if it comes from the log line the stat has already
                    // been added.
                    main.add("" + key, telemetryObject.toJson());
                    Logger.d("createPromise: sending json " + telemetryObject.getTimestamp() + ": " + telemetryObject.toJson().toString());
                } catch (Throwable throwable) {
                    //error parsing json, skipping
                }
            }

            MediaType json = MediaType.parse("application/json");
            // An empty list still sends the body {}.
            RequestBody body = RequestBody.create(json, main.toString());

            Call<ResponseBody> user = provider.call(body);
            // Taken after the call is built but before it is enqueued, and carried into the
            // answer.
            final long original = System.currentTimeMillis();

            HttpHelper.enqueue(user, (response, object, t) -> {
                if (null != t) {
                    solver.reject(HttpHelper.manageThrowableOrServerError(t, ServerErrorOrigin.TELEMETRY));
                } else {
                    // A missing response gives code 0, so success is false; 204 gives true, 404 or
                    // 500 give false, and all of these resolve rather than reject.
                    int code = Opt.of(response).then(given -> given.code()).or(0);
                    solver.resolve(new TelemetryAnswer<>(original
                            , Opt.of(response).then(given -> given.headers()).orNull()
                            , code >= 200 && code < 300));
                }
            });
        });
    }

}
