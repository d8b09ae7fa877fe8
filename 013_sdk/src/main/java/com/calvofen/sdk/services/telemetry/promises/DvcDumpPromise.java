/*
 * Uploads a zip file for a conference to the telemetry API under the dvc kind and resolves with a
 * TelemetryAnswer whose flag is true for a 2xx status. The body and call are built inside a task
 * posted through the parent service, then enqueued through HttpHelper. A non-null throwable
 * rejects the promise with an error tagged TELEMETRY. Otherwise it resolves even for a non-2xx
 * status or a missing response, with the flag false.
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
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class DvcDumpPromise extends AbstractPromiseable<TelemetryAnswer<Boolean>, IRestApiTelemetry> {
    private final File dvc_client_dump;
    private final String conferenceId;

    public DvcDumpPromise(@NonNull final ConferenceService parent, final @NonNull MediaDeviceService mediaDeviceService, final @Nullable IRestApiTelemetry provider, final @Nullable ConferenceInformation information, final @NonNull EventBus eventBus,
                          final @NonNull File dvc_client_dump, final @NonNull String conferenceId) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.dvc_client_dump = dvc_client_dump;
        this.conferenceId = conferenceId;
    }

    @NonNull
    @Override
    protected Promise<TelemetryAnswer<Boolean>> createPromise(@NonNull IRestApiTelemetry api) {
        return new Promise<>((PromiseSolver<TelemetryAnswer<Boolean>>) solver -> {
            // Creating the file body and the call happens in the posted task, not directly in the
            // solver callback.
            getParent().postBackground(() -> {
                final MediaType mediaType = MediaType.parse("application/zip");
                final RequestBody body = RequestBody.create(mediaType, dvc_client_dump);
                // Arguments are kind, conference id, the current session's participant id and the
                // send time in milliseconds, then the body.
                final Call<ResponseBody> upload = api.upload("dvc", conferenceId,
                        CalvofenSDK.session().getParticipantId(),
                        System.currentTimeMillis(), body);

                // Read after the call is built, so this start time stored in the answer is close
                // to, but not the same as, the time sent in the request.
                final long original = System.currentTimeMillis();

                HttpHelper.enqueue(upload, (response, answer, throwable) -> {
                    if (null != throwable) {
                        solver.reject(HttpHelper.manageThrowableOrServerError(throwable, ServerErrorOrigin.TELEMETRY));
                    } else {
                        // A null response maps to code 0, which fails the check; e.g. 204 gives
                        // true, while 404 or 0 gives false.
                        int code = Opt.of(response).then(Response::code).or(0);
                        // Headers are null when there is no response.
                        TelemetryAnswer<Boolean> telemetryAnswer = new TelemetryAnswer<>(original,
                                Opt.of(response).then(Response::headers).orNull(),
                                code >= 200 && code < 300);
                        solver.resolve(telemetryAnswer);
                    }
                });
            });
        });
    }
}
