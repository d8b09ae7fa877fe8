/*
 * Uploads a client state dump file as a zip to the telemetry REST API and reports whether the
 * server accepted it. createPromise hands the work to the parent service's background poster,
 * builds the request body from the file, gets the endpoint call from getRequest, and enqueues it.
 * A transport or server error rejects the promise. Any other outcome resolves it with a
 * TelemetryAnswer holding the start time, response headers and a success flag.
 */
package com.calvofen.sdk.services.telemetry.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.telemetry.TelemetryAnswer;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class StateDumpPromise extends AbstractPromiseable<TelemetryAnswer<Boolean>, IRestApiTelemetry> {

    /**
     * Immutable inputs for one upload. The component name also picks the endpoint in getRequest.
     */
    public static class StateDumpInfo {
        public final File clientDump;

        public final String conferenceId;

        public final String component;

        public StateDumpInfo(@NonNull File clientDump, @NonNull String conferenceId, @NonNull String component) {
            this.clientDump = clientDump;
            this.conferenceId = conferenceId;
            this.component = component;
        }
    }

    private final StateDumpInfo stateDumpInfo;

    public StateDumpPromise(@NonNull ConferenceService parent,
                            @NonNull MediaDeviceService mediaDeviceService,
                            @Nullable IRestApiTelemetry provider,
                            @Nullable ConferenceInformation information,
                            @NonNull EventBus eventBus,
                            @NonNull StateDumpInfo stateDumpInfo) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.stateDumpInfo = stateDumpInfo;
    }

    @Override
    @NonNull
    protected Promise<TelemetryAnswer<Boolean>> createPromise(@NonNull IRestApiTelemetry api) {

        return new Promise<>(solver -> {
            getParent().postBackground(() -> {
                MediaType zip = MediaType.parse("application/zip");
                // OkHttp streams the file's contents when the request is written, so the file must
                // still exist at upload time.
                RequestBody body = RequestBody.create(zip, stateDumpInfo.clientDump);

                final Call<ResponseBody> dumpRequest = getRequest(api, body);
                // This timestamp is taken before the call is enqueued and is passed to
                // TelemetryAnswer.
                final long original = System.currentTimeMillis();

                HttpHelper.enqueue(dumpRequest, (response, object, exception) -> {
                    if (null != exception) {
                        solver.reject(HttpHelper.manageThrowableOrServerError(exception, ServerErrorOrigin.TELEMETRY));
                    } else {
                        // A missing response maps to code 0 and fails the 2xx test. For example,
                        // 204 yields true and 404 yields false, but both resolve the promise
                        // rather than reject it.
                        final int code = Opt.of(response).then(Response::code).or(0);

                        solver.resolve(new TelemetryAnswer(original, Opt.of(response).then(Response::headers).orNull(), code >= 200 && code < 300));
                    }
                });
            });
        });

    }

    private Call<ResponseBody> getRequest(@NonNull IRestApiTelemetry api, @NonNull RequestBody body) {
        // A component equal to "dvc" in any case goes to upload with the lowercase literal. Every
        // other component goes to uploadGenericDump with its name unchanged. Both calls add the
        // session's participant id and a fresh timestamp.
        if (stateDumpInfo.component.equalsIgnoreCase("dvc")) {
            return api.upload("dvc", stateDumpInfo.conferenceId, CalvofenSDK.session().getParticipantId(), System.currentTimeMillis(), body);
        } else
            return api.uploadGenericDump(stateDumpInfo.component, stateDumpInfo.conferenceId, CalvofenSDK.session().getParticipantId(), System.currentTimeMillis(), body);
    }
}
