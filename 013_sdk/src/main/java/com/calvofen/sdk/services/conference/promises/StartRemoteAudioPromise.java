/*
 * Asks the server to start audio for a given participant, who need not be the local one, and on
 * success marks that participant's audio as not stopped in the stream wrapper. The promise rejects
 * outside a conference, and when the local participant is a listener in a conference whose
 * isDolbyVoice flag is set. Unlike StartAudioPromise, it starts no local capture and leaves the
 * state in ConferenceInformationHolder unchanged. It also does not pass the server response to a
 * media answer.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.promises.InDolbyVoiceConferenceListenerException;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.stream.FakeMediaStreamWrapper;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class StartRemoteAudioPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {

    private final ConferenceInformationHolder conferenceInformationHolder;
    /**
     * The participant whose audio is started; its id goes into the request, and it is the
     * participant reported to the stream wrapper.
     */
    private final Participant participant;

    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());
    private final FakeMediaStreamWrapper mediaStreamWrapper;

    public StartRemoteAudioPromise(@NonNull ConferenceService conferenceService,
                                   @NonNull MediaDeviceService mediaDeviceService,
                                   @Nullable IRestApiAudioVideo apiService,
                                   @Nullable ConferenceInformation information,
                                   @NonNull EventBus eventBus,
                                   @NonNull ConferenceInformationHolder conferenceInformationHolder,
                                   @NonNull Participant participant,
                                   @NonNull FakeMediaStreamWrapper mediaStreamWrapper) {

        super(conferenceService, mediaDeviceService, apiService, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
        this.participant = participant;
        this.mediaStreamWrapper = mediaStreamWrapper;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiAudioVideo api) {
        return new Promise<>((solver) -> {
            ConferenceInformation information = getInformation();
            if (null == information || !getParent().isInConference()) {
                logger.d("start remote audio: not in conf");
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            final Conference conference = information.getConference();
            // Both conditions must hold: a listener in a conference without the flag, or any
            // participant who is not a listener, goes on to the request.
            if (conference.isDolbyVoice() && ConferenceParticipantType.LISTENER.equals(information.getConferenceParticipantType())) {
                logger.d("startAudio: in listener mode");
                Promise.reject(solver, new InDolbyVoiceConferenceListenerException());
                return;
            }

            String conferenceId = information.getConference().getId();

            // The same (false, true) body that the local audio start uses, but with the target
            // participant's id instead of the session's.
            Call<MediaResponse> startAudio = api.startMedia(conferenceId, participant.getId(), new IRestApiAudioVideo.MediaBody(false, true));

            HttpHelper.promise(startAudio, ServerErrorOrigin.START_AUDIO)
                    .then((answer) -> {
                        //forward event here
                        mediaStreamWrapper.onParticipantUpdatedStoppedAudio(participant, false);

                        // Resolves true on any successful HTTP answer; the MediaResponse is not
                        // inspected.
                        solver.resolve(true);
                    })
                    .error(solver::reject);

        });
    }
}
