/*
 * Stops the server-side recording of the current conference and exposes the outcome as a Promise.
 * The conference is not passed in but read from the ConferenceInformation held by the base class
 * when the promise runs. Without a conference id the promise rejects with NotInConferenceException
 * and sends nothing. Otherwise the stop call goes through HttpHelper: answers resolve a boolean
 * from the status, and errors reject unchanged.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiRecording;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

/**
 * Asks the server to stop recording the current conference. The HTTP status decides the boolean
 * result.
 */
public class StopRecordingPromiseable extends AbstractPromiseable<Boolean, IRestApiRecording> {

    /**
     * No conference id is taken here, so the request targets whatever conference the information
     * holds when the promise executes.
     */
    public StopRecordingPromiseable(@NonNull ConferenceService conferenceService,
                                    @NonNull MediaDeviceService mediaDeviceService,
                                    @Nullable IRestApiRecording apiService,
                                    @Nullable ConferenceInformation information,
                                    @NonNull EventBus eventBus) {
        super(conferenceService, mediaDeviceService, apiService, information, eventBus);
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiRecording api) {
        return new Promise<>((solver) -> {
            ConferenceInformation information = getInformation();
            // A missing conference or a missing conference id counts as not being in a conference,
            // and no request is sent.
            if (null == information || null == Opt.of(information.getConference()).then(Conference::getId).orNull()) {
                // Promise.reject is used with the solver here, while the HTTP error path calls
                // solver.reject directly.
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            // The id is read again from the same information. The check above guarantees that both
            // the conference and its id are non-null at this point.
            Call<ResponseBody> stopRecording =
                    api.stopRecording(information.getConference().getId());

            // Resolves true only for status 200. Failures reported by HttpHelper reject instead.
            HttpHelper.promise(stopRecording, ServerErrorOrigin.STOP_RECORDING)
                    .then((ThenVoid<HttpHelper.HttpAnswer<ResponseBody>>) answer -> solver.resolve(is200(answer.response)))
                    .error(solver::reject);
        });
    }
}
