/*
 * Uploads a batch of WebRTC stats samples as one JSON object keyed by each sample's timestamp. The
 * batch is sent under the "webrtc" type, the first sample's conference id and the current
 * participant id. The promise rejects on a transport failure through HttpHelper's telemetry error
 * mapping. Otherwise it resolves with a TelemetryAnswer carrying the send time, the response
 * headers and a 2xx success flag.
 */
package com.calvofen.sdk.services.telemetry.promises;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.JsonObject;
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
import com.calvofen.sdk.telemetry.WebRTCStats;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class WebRTCStatsBatchPromise extends AbstractPromiseable<TelemetryAnswer<Boolean>, IRestApiTelemetry> {

    private final List<WebRTCStats> webRtcStats;

    public WebRTCStatsBatchPromise(@NonNull ConferenceService parent, @NonNull MediaDeviceService mediaDeviceService, @NonNull IRestApiTelemetry provider, @Nullable ConferenceInformation information, @NonNull EventBus eventBus, @NonNull List<WebRTCStats> stats) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.webRtcStats = stats;
    }

    /**
     * The whole batch is filed under the first sample's conference id, and an empty batch gives an
     * empty string.
     */
    @NonNull
    private String conferenceId() {
        if (webRtcStats.size() > 0) return webRtcStats.get(0).conferenceId;
        return "";
    }

    @NonNull
    @Override
    public Promise<TelemetryAnswer<Boolean>> createPromise() {
        return new Promise<TelemetryAnswer<Boolean>>((PromiseSolver<TelemetryAnswer<Boolean>>) solver -> {

            JsonObject main = new JsonObject();

            // Keys are timestamps as text, so 1500 becomes "1500". Two samples with the same
            // timestamp share a key, and Gson keeps only the later one. An empty batch produces
            // {}.
            for (WebRTCStats stat : webRtcStats) {
                main.add(stat.timestamp + "", stat.toJson());
                // Each sample is serialised a second time just for this debug log.
                Log.d("SENDING", "createPromise: sending json " + stat.timestamp + ": " + stat.toJson().toString());
            }

            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, main.toString());

            Call<ResponseBody> call = getApiRestCall().upload("webrtc", conferenceId(), CalvofenSDK.session().getParticipantId(), body);

            // Captured before enqueuing, so the answer reflects when the batch was sent.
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
