/*
 * Fetches the current conference status and republishes it as the v3 ConferenceStatusResult model.
 * createPromise resolves the conference id with an empty-string fallback, sends the request
 * through HttpHelper.promise, and wraps the answer together with the participant factory. The
 * wrapper is posted on the event bus before the promise resolves with it. On failure, the error is
 * turned into a GetConferenceStatusErrorEvent through the parent's handleError. That event is
 * posted, and the promise rejects with an exception carrying both the event and the original
 * error.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.error.GetConferenceStatusErrorEvent;
import com.calvofen.sdk.events.promises.PromiseGetConferenceStatusErrorEventException;
import com.calvofen.sdk.events.restapi.ConferenceStatusResult;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiOutConference;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class GetConferenceStatusPromiseable extends AbstractPromiseable<ConferenceStatusResult, IRestApiOutConference> {

    /**
     * Handed to every v3 wrapper this instance builds.
     */
    private ParticipantFactory participantFactory;

    public GetConferenceStatusPromiseable(@NonNull ConferenceService parent,
                                          @NonNull MediaDeviceService mediaDeviceService,
                                          @Nullable IRestApiOutConference provider,
                                          @Nullable ConferenceInformation information,
                                          @NonNull EventBus eventBus,
                                          @NonNull ParticipantFactory participantFactory) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.participantFactory = participantFactory;
    }

    @Override
    protected @NonNull
    Promise<ConferenceStatusResult> createPromise(@NonNull IRestApiOutConference api) {
        return new Promise<>((PromiseSolver<ConferenceStatusResult>) solver -> {
            // With no information, conference or id, the request is still sent with an
            // empty-string id.
            String id = Opt.of(getInformation()).then(ConferenceInformation::getConference).then(Conference::getId).or("");
            Call<ConferenceStatusResult> user = api.conferenceStatus(id);
            HttpHelper.promise(user, ServerErrorOrigin.CONFERENCE_STATUS)
                    .then((ThenVoid<HttpHelper.HttpAnswer<ConferenceStatusResult>>) result -> {

                        // A null answer leaves object null, and the wrapper is still constructed
                        // from it.
                        final ConferenceStatusResult object = Opt.of(result).then(it -> it.object).orNull();
                        // The fully qualified name is needed because the imported
                        // ConferenceStatusResult (the REST event type) has the same simple name as
                        // this v3 model.
                        final com.calvofen.sdk.models.v3.ConferenceStatusResult wrapper = new com.calvofen.sdk.models.v3.ConferenceStatusResult(object, participantFactory);

                        // Subscribers receive the wrapper on the bus before the promise's own
                        // callers get it from resolve.
                        getEventBus().post(wrapper);
                        solver.resolve(wrapper);
                    })
                    .error(error -> {
                        try {
                            // The parent's handleError converts the raw error for the event, while
                            // the untouched error is kept as the exception's cause.
                            GetConferenceStatusErrorEvent event = new GetConferenceStatusErrorEvent(getParent().handleError(error));
                            getEventBus().post(event);
                            // The exception is thrown only to be caught immediately below, so the
                            // solver always ends rejected with it after the error event has been
                            // posted.
                            throw new PromiseGetConferenceStatusErrorEventException(event, error);
                        } catch (PromiseGetConferenceStatusErrorEventException exception) {
                            solver.reject(exception);
                        }
                    });
        });
    }
}
