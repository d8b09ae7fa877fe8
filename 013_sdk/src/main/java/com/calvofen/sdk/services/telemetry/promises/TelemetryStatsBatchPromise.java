/*
 * Uploads a batch of telemetry stats as one JSON object keyed by each entry's timestamp, under the
 * webrtc kind. It resolves with a TelemetryAnswer holding the start time, headers and a 2xx flag.
 * The conference id sent comes from the first entry only. The JSON is built and the call enqueued
 * directly in the solver; a non-null throwable rejects with a TELEMETRY-origin error.
 */
package com.calvofen.sdk.services.telemetry.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.logger.CalvofenLogger;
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

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class TelemetryStatsBatchPromise extends AbstractPromiseable<TelemetryAnswer<Boolean>, IRestApiTelemetry> {
    private static final CalvofenLogger Logger = new CalvofenLogger(TelemetryStatsBatchPromise.class.getSimpleName());

    /**
     * Read when the promise is created; an empty list sends an empty JSON object with an empty
     * conference id.
     */
    private final List<TelemetryStats> telemetryStats;

    public TelemetryStatsBatchPromise(@NonNull ConferenceService parent, @NonNull MediaDeviceService mediaDeviceService, @Nullable IRestApiTelemetry provider, @Nullable ConferenceInformation information, @NonNull EventBus eventBus, @NonNull List<TelemetryStats> telemetryStats) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.telemetryStats = telemetryStats;
    }

    @NonNull
    private String conferenceId() {
        // Conference ids of later entries are not checked; an empty list yields "".
        if (telemetryStats.size() > 0) {
            return telemetryStats.get(0).getConferenceId();
        } else {
            return "";
        }
    }

    @NonNull
    @Override
    protected Promise<TelemetryAnswer<Boolean>> createPromise(@NonNull IRestApiTelemetry api) {
        return new Promise<>((PromiseSolver<TelemetryAnswer<Boolean>>) solver -> {
            JsonObject main = new JsonObject();
            for (TelemetryStats stats : telemetryStats) {
                // Keys are the timestamps as strings, so two entries with an equal timestamp share
                // one key and the later replaces the earlier; e.g. timestamps 1000 and 2000 give
                // keys "1000" and "2000".
                main.add("" + stats.getTimestamp(), stats.toJson());
                // toJson runs a second time here for the log line, so each entry is serialized
                // twice.
                Logger.d("createPromise: sending json " + stats.getTimestamp() + ": " + stats.toJson().toString());
            }

            final MediaType JSON = MediaType.parse("application/json");

            RequestBody body = RequestBody.create(JSON, main.toString());
            // Unlike the other uploads, this call has no send-time argument, only kind, conference
            // id, participant id and body.
            Call<ResponseBody> call = api.upload("webrtc", conferenceId(), CalvofenSDK.session().getParticipantId(), body);

            // Read after the JSON is built, so serialization time is not counted in the answer's
            // start time.
            final long original = System.currentTimeMillis();

            HttpHelper.enqueue(call, (response, answer, throwable) -> {
                if (null != throwable) {
                    solver.reject(HttpHelper.manageThrowableOrServerError(throwable, ServerErrorOrigin.TELEMETRY));
                } else {
                    // No response maps to 0 and a false flag; any 200–299 status gives true.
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
