/*
 * Asks the server to stop the video of one given participant in the current conference, resolving
 * true once the HTTP call succeeds. createPromise rejects with NotInConferenceException when there
 * is no conference information or the parent service is not in a conference. Otherwise it sends
 * stopMedia with the participant's id and a (true, false) media body. Unlike the remote audio
 * stop, there is no listener check and no local state changes on success; HTTP errors reach the
 * caller's rejection as they arrive.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class StopRemoteVideoPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {
    @NonNull
    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());
    @NonNull
    private final ConferenceInformationHolder conferenceInformationHolder;
    @NonNull
    private final Participant participant;

    public StopRemoteVideoPromise(@NonNull final ConferenceService parent,
                                  @NonNull MediaDeviceService mediaDeviceService,
                                  @Nullable IRestApiAudioVideo provider,
                                  @Nullable ConferenceInformation information,
                                  @NonNull EventBus eventBus,
                                  @NonNull ConferenceInformationHolder conferenceInformationHolder,
                                  @NonNull Participant participant) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
        this.participant = participant;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiAudioVideo iRestApi) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            ConferenceInformation information = getInformation();

            // Checked before the conference id is read, because getConference() is called on
            // information just below.
            if (null == information || !getParent().isInConference()) {
                logger.d("stopVideo: not in conf");
                Promise.reject(solver, new NotInConferenceException());
                return;
            }


            final String conferenceId = information.getConference().getId();
            // The target participant's id is used, not the local session's, which is what
            // separates this from StopVideoPromise's otherwise identical request.
            Call<MediaResponse> stopVideo = iRestApi.stopMedia(conferenceId,
                    participant.getId(),
                    new IRestApiAudioVideo.MediaBody(true, false));

            // do not translate exception here (!)
            HttpHelper.promise(stopVideo, ServerErrorOrigin.STOP_VIDEO)
                    .then((ThenVoid<HttpHelper.HttpAnswer<MediaResponse>>) value -> {
                        // The HTTP answer is not read: any successful response resolves true.
                        solver.resolve(true);
                    })
                    .error(solver::reject);
        });
    }
}
