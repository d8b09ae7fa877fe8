/*
 * Asks the server to stop the audio of one given participant in the current conference and reports
 * the outcome as a Boolean promise. createPromise first checks that conference information exists
 * and that the parent service is in a conference. It then refuses the request when the local
 * participant is a listener in a Dolby Voice conference. Only after both checks does it build the
 * stopMedia call for the participant's id. On success it tells the media stream wrapper that this
 * participant's audio stopped and then resolves true; an HTTP failure is passed to the solver as
 * received.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;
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

public class StopRemoteAudioPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {
    @NonNull
    private static final CalvofenLogger Logger = new CalvofenLogger(StopRemoteAudioPromise.class.getSimpleName());
    @NonNull
    private final ConferenceInformationHolder conferenceInformationHolder;
    @NonNull
    private final Participant participant;
    @NonNull
    private final FakeMediaStreamWrapper mediaStreamWrapper;

    public StopRemoteAudioPromise(@NonNull final ConferenceService parent,
                                  @NonNull MediaDeviceService mediaDeviceService,
                                  @Nullable IRestApiAudioVideo provider,
                                  @Nullable ConferenceInformation information,
                                  @NonNull EventBus eventBus,
                                  @NonNull ConferenceInformationHolder conferenceInformationHolder,
                                  @NonNull Participant participant,
                                  @NonNull FakeMediaStreamWrapper mediaStreamWrapper) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
        this.participant = participant;
        this.mediaStreamWrapper = mediaStreamWrapper;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiAudioVideo iRestApi) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            ConferenceInformation information = getInformation();

            // Both conditions matter: information can exist while the parent service no longer
            // reports being in a conference. Either case rejects with NotInConferenceException
            // before any request is built.
            if (null == information || !getParent().isInConference()) {
                Logger.d("stop remote audio: not in conf");
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            Conference conference = information.getConference();
            if (conference.isDolbyVoice() && ConferenceParticipantType.LISTENER.equals(information.getConferenceParticipantType())) {
                //listeners in a dolby voice conference can't stop audio
                Logger.d("stopAudio: in listener mode");
                Promise.reject(solver, new InDolbyVoiceConferenceListenerException());
                return;
            }

            final String conferenceId = information.getConference().getId();
            // The participant id comes from the constructor argument rather than the session, so
            // any participant can be targeted. The body's two flags are (false, true), the reverse
            // of the (true, false) used by the video stop requests.
            Call<MediaResponse> stop = iRestApi.stopMedia(conferenceId,
                    participant.getId(),
                    new IRestApiAudioVideo.MediaBody(false, true));

            // do not translate exception here (!)
            HttpHelper.promise(stop, ServerErrorOrigin.STOP_AUDIO)
                    .then((ThenVoid<HttpHelper.HttpAnswer<MediaResponse>>) value -> {
                        // The wrapper is updated before resolve, so a caller continuing from the
                        // promise already sees the participant's audio marked as stopped.
                        mediaStreamWrapper.onParticipantUpdatedStoppedAudio(participant, true);
                        solver.resolve(true);
                    })
                    .error(solver::reject);
        });
    }
}
