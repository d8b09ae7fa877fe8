/*
 * Asks the server to start video for a given participant in the current conference and resolves
 * true once the request succeeds. It checks only that conference information exists and that the
 * parent service reports being in a conference. No local capture, state holder update or stream
 * wrapper notification takes place, and HTTP failures reject the caller.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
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

public class StartRemoteVideoPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {

    private final ConferenceInformationHolder conferenceInformationHolder;
    /**
     * The participant whose video is requested; only its id is used.
     */
    private final Participant participant;
    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());

    public StartRemoteVideoPromise(@NonNull ConferenceService conferenceService,
                                   @NonNull MediaDeviceService mediaDeviceService,
                                   @Nullable IRestApiAudioVideo apiService,
                                   @Nullable ConferenceInformation information,
                                   @NonNull EventBus eventBus,
                                   @NonNull ConferenceInformationHolder conferenceInformationHolder,
                                   @NonNull Participant participant) {

        super(conferenceService, mediaDeviceService, apiService, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
        this.participant = participant;

    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiAudioVideo api) {
        return new Promise<>((solver) -> {

            ConferenceInformation information = getInformation();
            if (null == information || !getParent().isInConference()) {
                logger.d("stopVideo: not in conf");
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            String conferenceId = information.getConference().getId();

            // (true, false) is the reverse of the audio body, and the error origin passed below is
            // START_VIDEO.
            Call<MediaResponse> startVideo = api.startMedia(conferenceId, participant.getId(), new IRestApiAudioVideo.MediaBody(true, false));

            HttpHelper.promise(startVideo, ServerErrorOrigin.START_VIDEO)
                    .then((httpAnswer) -> {
                        // The MediaResponse is ignored, so a successful reply resolves true
                        // without a media answer being created.
                        solver.resolve(true);
                    })
                    .error(solver::reject);
        });
    }
}
