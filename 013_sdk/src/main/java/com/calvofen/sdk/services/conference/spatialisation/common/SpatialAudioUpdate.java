/*
 * Sends one spatialisation update to the server for the current participant in the current
 * conference and reports through a Promise whether a request was made and accepted. The body comes
 * from a SpatialAudioUpdateCallback, which decides what has changed. Once the server answers, the
 * same body is handed back to the callback's onSuccess so it can record what was sent. The promise
 * resolves false when there is nothing to send, resolves true after a successful call, and rejects
 * on missing state or errors.
 */
package com.calvofen.sdk.services.conference.spatialisation.common;

import androidx.annotation.NonNull;

import com.calvofen.android.media.errors.SpatialAudioException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiSpatialisation;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;

import java.lang.ref.WeakReference;

import retrofit2.Call;

public class SpatialAudioUpdate<RAW_BODY extends IRestApiSpatialisation.AbstractSpatialisationBody> {

    /**
     * Services and API are held weakly, so update rejects instead of running once any of them has
     * been collected.
     */
    private final WeakReference<IRestApiSpatialisation> weakApi;
    private final WeakReference<SessionService> weakSessionService;
    protected final WeakReference<ConferenceService> weakConferenceService;
    @NonNull
    protected final SpatialAudioUpdateCallback<RAW_BODY> spatialAudioUpdateCallback;

    public SpatialAudioUpdate(@NonNull ConferenceService conferenceService, @NonNull SessionService sessionService, @NonNull IRestApiSpatialisation api, @NonNull SpatialAudioUpdateCallback<RAW_BODY> spatialAudioUpdateCallback) {
        this.weakConferenceService = new WeakReference<>(conferenceService);
        this.weakSessionService = new WeakReference<>(sessionService);
        this.weakApi = new WeakReference<>(api);
        this.spatialAudioUpdateCallback = spatialAudioUpdateCallback;
    }

    @NonNull
    public Promise<Boolean> update() {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            ConferenceService conferenceService = weakConferenceService.get();
            SessionService sessionService = weakSessionService.get();
            IRestApiSpatialisation api = weakApi.get();

            if (null != conferenceService && null != sessionService && null != api) {
                ConferenceInformation infos = conferenceService.getCurrentConference();
                if (null == infos) {
                    Promise.reject(solver, new NotInConferenceException());
                    return;
                }
                String participantId = sessionService.getParticipantId();
                if (null == participantId) {
                    Promise.reject(solver, new IllegalStateException("The current session is not valid"));
                    return;
                }
                String conferenceId = infos.getConference().getId();
                RAW_BODY body = spatialAudioUpdateCallback.createBody();
                // A null body means the callback found nothing to send; resolving false skips the
                // request entirely.
                if (null == body) {
                    //nothing to change
                    solver.resolve(false);
                    return;
                }
                Call<Boolean> update = api.update(conferenceId, participantId, body);
                // A null Call is treated like an empty body: it resolves false and nothing is
                // sent.
                if (null == update) {
                    solver.resolve(false);
                    return;
                }

                HttpHelper
                        .promise(update, ServerErrorOrigin.SPATIALISATION_UPDATE)
                        .then(answer -> {
                            try {
                                // onSuccess runs before resolve, so callers waiting on the promise
                                // see the callback's bookkeeping already done; if it throws, the
                                // promise rejects even though the server accepted the update.
                                spatialAudioUpdateCallback.onSuccess(body);
                                solver.resolve(true);
                            } catch (SpatialAudioException e) {
                                solver.reject(e);
                            }
                        })
                        .error(solver::reject);
                return;
            }
            Promise.reject(solver, new IllegalStateException("Weak references"));
        });

    }
}
