/*
 * Uploads a log file for a conference under the dvc-logs kind with an application/data body and
 * resolves with a plain Boolean. It is true for a 2xx status and false otherwise, including when
 * no response is present. The request is built and enqueued inside a task posted through the
 * parent service. A non-null throwable from HttpHelper rejects the promise with a TELEMETRY-origin
 * error.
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
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class DvcLogPromise extends AbstractPromiseable<Boolean, IRestApiTelemetry> {
    /**
     * The file sent as the request body.
     */
    private final File dvcClientLog;
    private final String conferenceId;

    public DvcLogPromise(@NonNull final ConferenceService parent, final @NonNull MediaDeviceService mediaDeviceService, final @Nullable IRestApiTelemetry provider, final @Nullable ConferenceInformation information, final @NonNull EventBus eventBus,
                         final @NonNull File dvcClientLog, final @NonNull String conferenceId) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.dvcClientLog = dvcClientLog;
        this.conferenceId = conferenceId;
    }

    @NonNull
    @Override
    protected Promise<Boolean> createPromise(@NonNull IRestApiTelemetry api) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            getParent().postBackground(() -> {
                final MediaType mediaType = MediaType.parse("application/data");
                final RequestBody body = RequestBody.create(mediaType, dvcClientLog);

                // Sent with the current session's participant id and the clock time in
                // milliseconds when the call is built.
                final Call<ResponseBody> upload = api.upload("dvc-logs", conferenceId,
                        CalvofenSDK.session().getParticipantId(),
                        System.currentTimeMillis(), body);

                HttpHelper.enqueue(upload, (response, answer, throwable) -> {
                    if (null != throwable) {
                        solver.reject(HttpHelper.manageThrowableOrServerError(throwable, ServerErrorOrigin.TELEMETRY));
                    } else {
                        // A null response yields 0 and so false; unlike the dump upload, no start
                        // time or headers are returned, only the flag.
                        int code = Opt.of(response).then(Response::code).or(0);
                        solver.resolve(code >= 200 && code < 300);
                    }
                });
            });
        });
    }
}
