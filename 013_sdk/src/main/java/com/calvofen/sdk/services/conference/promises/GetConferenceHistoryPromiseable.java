/*
 * Fetches the call history of the current conference. createPromise reads the conference id from
 * the held information, sends the history request through HttpHelper.promise tagged
 * CONFERENCE_HISTORY, and resolves with a ConferenceHistoryResult that wraps the returned list.
 * Any failure reported by HttpHelper is passed to the caller's rejection unchanged, and nothing is
 * posted on the event bus.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceHistoryResult;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v1.HistoryConference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiOutConference;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class GetConferenceHistoryPromiseable extends AbstractPromiseable<ConferenceHistoryResult, IRestApiOutConference> {
    public GetConferenceHistoryPromiseable(@NonNull ConferenceService parent,
                                           @NonNull MediaDeviceService mediaDeviceService,
                                           @Nullable IRestApiOutConference provider,
                                           @Nullable ConferenceInformation information,
                                           @NonNull EventBus eventBus) {
        super(parent, mediaDeviceService, provider, information, eventBus);
    }

    @Override
    protected @NonNull
    Promise<ConferenceHistoryResult> createPromise(@NonNull IRestApiOutConference api) {
        return new Promise<>((PromiseSolver<ConferenceHistoryResult>) solver -> {
            // Each link in the chain may be missing (no information, no conference, or no id); in
            // any of those cases the request is still sent, using an empty string as the id.
            String id = Opt.of(getInformation()).then(ConferenceInformation::getConference).then(Conference::getId).or("");
            Call<List<HistoryConference>> user = api.conferenceHistory(id);
            HttpHelper.promise(user, ServerErrorOrigin.CONFERENCE_HISTORY)
                    .then((ThenVoid<HttpHelper.HttpAnswer<List<HistoryConference>>>) result -> {
                        // result.object is the deserialized list from the answer and is wrapped as
                        // is, without any filtering.
                        solver.resolve(new ConferenceHistoryResult(result.object));
                    })
                    .error(solver::reject);
        });
    }
}
