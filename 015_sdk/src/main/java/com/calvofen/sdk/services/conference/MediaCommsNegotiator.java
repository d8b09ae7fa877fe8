/*
 * Negotiates conference media on the device side. Offers arrive either in a join response
 * (startNegotiation) or as OfferCreated bus events; handleAnswer turns them into an answer through
 * the media engine, and answer posts that answer to the media REST endpoint. Participant add and
 * update events change each participant's status, streams and audio state, and republish them as
 * SDK events. Stream callbacks from the wrapped media listener become StreamAdded, Updated and
 * Removed events. While the offer buffer is non-null, incoming offers are held. A successful join
 * answer drains the buffer, and shutdown clears it before unregistering from the bus.
 */
package com.calvofen.sdk.services.conference;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.errors.DvcError;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.stream.StreamListener;
import com.calvofen.android.media.stream.VideoTrack;
import com.calvofen.android.media.utils.PeerConnectionState;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.error.ParticipantAddedErrorEvent;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.promises.ParticipantAddedErrorEventException;
import com.calvofen.sdk.events.sdk.SocketStateChangeCommsEvent;
import com.calvofen.sdk.events.v2.ParticipantAddedEvent;
import com.calvofen.sdk.events.v2.ParticipantUpdatedEvent;
import com.calvofen.sdk.events.v2.StreamAddedEvent;
import com.calvofen.sdk.events.v2.StreamRemovedEvent;
import com.calvofen.sdk.events.v2.StreamUpdatedEvent;
import com.calvofen.sdk.events.v3.PeerConnectionStatusChangedEvent;
import com.calvofen.sdk.exceptions.CalvofenSDKNotInitializedException;
import com.calvofen.sdk.json.OfferCreated;
import com.calvofen.sdk.json.ParticipantAdded;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.ParticipantUpdated;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.peer.SdpDescription;
import com.calvofen.sdk.media.peer.SdpMessage;
import com.calvofen.sdk.media.stream.FakeMediaStreamWrapper;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.models.v1.CandidatesPush;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v1.JoinConferenceResponse;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;
import com.calvofen.sdk.models.v1.RestParticipant;
import com.calvofen.sdk.models.v2.ParticipantType;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiMedia;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.simulcast.ParticipantQuality;
import com.calvofen.sdk.telemetry.UserActionType;
import com.calvofen.sdk.telemetry.payloads.DnrPayload;
import com.calvofen.sdk.utils.ConferenceUtils;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.sdk.utils.ParticipantUtils;
import com.calvofen.sdk.utils.PeerInformation;
import com.calvofen.sdk.utils.handlers.Handlers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.PeerConnection;

import retrofit2.Call;
import retrofit2.Response;

public class MediaCommsNegotiator implements MediaNegotiator {

    private static final CalvofenLogger Logger = new CalvofenLogger(MediaCommsNegotiator.class.getSimpleName());
    private final ConferenceService conferenceService;
    private final SessionService sessionService;
    private final IRestApiMedia mediaRestApi;
    private final EventBus eventBus;
    private final MediaDeviceService mediaDeviceService;
    private final ParticipantFactory participantFactory;

    /**
     * Wraps the stream callbacks built in the constructor. It is registered on the same bus and is
     * told about participants joining, leaving and changing audio state by
     * onParticipantAddedOrUpdated.
     */
    @NonNull
    private final FakeMediaStreamWrapper mediaStreamListener;

    /**
     * Last state reported through onPeerConnectionStatusChanged for whichever peer reported last.
     * It starts as CLOSED and can become null if the engine reports a null state.
     */
    @Nullable
    private PeerConnection.PeerConnectionState peerConnectionState;

    //used to store new offer(s), wait for media engine to be available (on initialization for exemple)
    @Nullable
    private CopyOnWriteArrayList<OfferCreated> offersFromWebSocketInInvalidState;

    /**
     * Opens with no offer buffer (offers are handled at once) and a CLOSED peer state. It then
     * subscribes to the bus and builds and registers the stream wrapper. The class is usable only
     * after this sequence.
     */
    public MediaCommsNegotiator(
            @NonNull ConferenceService conferenceService,
            @NonNull SessionService sessionService,
            IRestApiMedia mediaRestApi,
            @NonNull final EventBus eventBus,
            @NonNull MediaDeviceService mediaDeviceService,
            @NonNull ParticipantFactory participantFactory) {
        this.offersFromWebSocketInInvalidState = null;
        this.conferenceService = conferenceService;
        this.sessionService = sessionService;
        this.mediaRestApi = mediaRestApi;
        this.eventBus = eventBus;
        this.mediaDeviceService = mediaDeviceService;
        this.participantFactory = participantFactory;

        this.peerConnectionState = PeerConnection.PeerConnectionState.CLOSED;

        register(this.eventBus);

        // Each stream callback below tags the peer with a stream type by which callback fired. The
        // camera callbacks use Camera and the screen callbacks use ScreenShare. Added and updated
        // streams are handled inline; removals are deferred to the main thread.
        mediaStreamListener = new FakeMediaStreamWrapper(conferenceService, sessionService, conferenceService::findParticipantById, new StreamListener() {

            @Override
            public void onStreamAdded(@NonNull String peer, @NonNull MediaStream mediaStream) {
                PeerInformation information = new PeerInformation(peer, MediaStreamType.Camera);
                onStreamAddedFromInformation(information, mediaStream);
                log("onStreamAdded", information, mediaStream);
            }

            @Override
            public void onStreamUpdated(@NonNull String peer, @NonNull MediaStream mediaStream) {
                PeerInformation information = new PeerInformation(peer, MediaStreamType.Camera);
                onStreamUpdatedFromInformation(information, mediaStream);
                log("onStreamUpdated " + peer, information, mediaStream);
            }

            @Override
            public void onStreamRemoved(@NonNull String peer) {
                PeerInformation information = new PeerInformation(peer, MediaStreamType.Camera);
                onStreamRemovedFromInformation(information);
                log("onStreamRemoved", information, null);
            }

            @Override
            public void onScreenStreamAdded(@NonNull String peer, @NonNull MediaStream mediaStream) {
                PeerInformation information = new PeerInformation(peer, MediaStreamType.ScreenShare);
                onStreamAddedFromInformation(information, mediaStream);
                log("onScreenStreamAdded", information, mediaStream);
            }

            @Override
            public void onScreenStreamRemoved(@NonNull String peer) {
                PeerInformation information = new PeerInformation(peer, MediaStreamType.ScreenShare);
                onStreamRemovedFromInformation(information);
                log("onScreenStreamRemoved", information, null);
            }

            // Verbose dump of a stream event. It prints nothing unless
            // ConferenceService.STREAM_LISTENER_LOG is true, so these calls cost only a flag check
            // in normal builds.
            private void log(@NonNull String action, @NonNull PeerInformation peerInformation, @Nullable MediaStream mediaStream) {
                if (!ConferenceService.STREAM_LISTENER_LOG) return;
                Logger.d(action + ": >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                Logger.d(action + ": " + peerInformation.index + " " + peerInformation.peerId + " " + peerInformation.type);
                if (null != mediaStream) {
                    Logger.d(action + ": label:=" + mediaStream.label());
                    Logger.d(action + ": peerId:=" + mediaStream.peerId());
                    Logger.d(action + ": videoTracks:=" + mediaStream.videoTracks().size());
                    Logger.d(action + ": audioTracks:=" + mediaStream.audioTracks().size());

                    for (VideoTrack videoTrack : mediaStream.videoTracks()) {
                        Logger.d("videoTrack " + videoTrack.id());
                    }
                }
                Logger.d(action + ": <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            }

            private void log(@NonNull String log) {
                if (!ConferenceService.STREAM_LISTENER_LOG) return;
                Logger.d("log: " + log);
            }

            // Returns silently when there is no current conference. Otherwise it makes sure the
            // peer exists as a participant, creating a bare one with no info if needed, then
            // stores the stream on it and announces it.
            private void onStreamAddedFromInformation(@NonNull PeerInformation peerInformation, @NonNull MediaStream mediaStream) {
                final String peer = peerInformation.peerId;

                ConferenceInformation information = conferenceService.getCurrentConferenceInformation();
                if (null == information) {
                    return;
                }

                Participant participant = conferenceService.findParticipantById(peer);
                log("New stream for participant " + peer + " participant := " + participant);

                if (null == participant) {
                    log("run: WARNING obtained new stream for participant which did not existed " + peer);
                    participant = participantFactory.createParticipant(peer, null);
                }
                // Runs for both found and newly created participants. A participant created just
                // above is therefore inserted into the conference before its stream is attached.
                information.getConference().updateParticipant(participant);

                // if we are waiting for another participant, then we skip this for self / local stream
                if (!peer.equalsIgnoreCase(sessionService.getParticipantId())) {
                    if (conferenceService.ConferenceConfigurations.TelecomWaitingForParticipantTimeout != -1) {
                        conferenceService.cancelTimeout();
                    }
                }

                // The stream is stored even for fake participants; only the public event is
                // suppressed for them below.
                participant.streamsHandler().insertOrUpdate(mediaStream);

                if (ConferenceUtils.isFakeParticipant(participant)) {
                    //nothing to post
                } else {
                    eventBus.post(new StreamAddedEvent(information.getConference(), participant, mediaStream));
                }
            }

            // Same lookup-or-create path as the added case, but it posts StreamUpdatedEvent and
            // never touches the waiting timeout.
            private void onStreamUpdatedFromInformation(@NonNull PeerInformation peerInformation, @NonNull MediaStream mediaStream) {
                @NonNull String peer = peerInformation.peerId;

                ConferenceInformation information = conferenceService.getCurrentConferenceInformation();
                if (null == information) {
                    return;
                }

                Participant participant = conferenceService.findParticipantById(peer);
                if (null == participant) {
                    log("run: WARNING obtained updated stream for participant which did not existed " + peer);
                    participant = participantFactory.createParticipant(peer, null);
                }
                log("Updated stream for participant " + participant);
                information.getConference().updateParticipant(participant);

                participant.streamsHandler().insertOrUpdate(mediaStream);

                if (ConferenceUtils.isFakeParticipant(participant)) {
                    //nothing to post
                } else {
                    eventBus.post(new StreamUpdatedEvent(information.getConference(), participant, mediaStream));
                }
            }

            // Removal is posted to the main looper and keyed by calculatedMediaStreamType rather
            // than the raw type. The actual lookup and event happen later in
            // removeStreamForParticipant.
            void onStreamRemovedFromInformation(@NonNull PeerInformation peerInformation) {
                @NonNull final String peer = peerInformation.peerId;

                log("onStreamRemoved: OnStreamRemoved");

                Handlers.main().post(() -> {
                    removeStreamForParticipant(peer, peerInformation.calculatedMediaStreamType);
                });
            }

            @Override
            public void onShutdown() {

            }

            // Forwards locally gathered ICE candidates to the server for this conference. It does
            // nothing when the REST API is absent or there is no conference id.
            @Override
            public void onIceCandidateDiscovered(@Nullable String peerId, @NonNull SdpCandidate[] candidates) {
                Logger.d("onIceCandidateDiscovered");

                if (null == mediaRestApi) return;
                if (null == conferenceService.getConferenceId()) return;

                Call<ResponseBody> candidateCall = mediaRestApi.candidates(conferenceService.getConferenceId(), peerId, new CandidatesPush(candidates));
                // When sending fails while still in a conference, it starts a rejoin unless one is
                // already running. Outside a conference the failure is only logged.
                HttpHelper.promise(candidateCall, ServerErrorOrigin.CANDIDATES)
                        .then((ThenVoid) answer -> Logger.d("onResponse: Candidates sent "))
                        .error(error -> {
                            Logger.e("onResponse: Candidates NOT sent -  " + error.getMessage());
                            if (conferenceService.isInConference()) {
                                if (!conferenceService.isRejoining()) {
                                    Logger.d("onResponse: Candidates NOT sent - in conference rejoining");
                                    conferenceService.rejoin();
                                } else {
                                    Logger.d("onResponse: Candidates NOT sent - in conference already rejoining");
                                }
                            } else {
                                Logger.d("onResponse: Candidates NOT sent - in conference  rejoining? " + conferenceService.isRejoining());
                            }
                        });
            }

            // Errors from the peer connection and DVC errors both go to tryReportMediaException.
            // DVC text is wrapped in a DvcError first.
            @Override
            public void onPeerConnectionError(@Nullable String peerId, @NonNull Throwable e) {
                conferenceService.tryReportMediaException(e);
            }

            @Override
            public void onDvcError(@NonNull String peerId, @NonNull String text) {
                Logger.e(text);
                conferenceService.tryReportMediaException(new DvcError(text));
            }

            // Stores the reported state in the outer field read by getPeerConnectionState, then
            // rebroadcasts it with the peer id.
            @Override
            public void onPeerConnectionStatusChanged(@NonNull String peerId, @Nullable PeerConnection.PeerConnectionState state) {
                peerConnectionState = state;
                eventBus.post(new PeerConnectionStatusChangedEvent(peerId, state));
            }

            // Converts the raw status string to a telemetry payload and posts it as an info-level
            // DnrStatusChanged action.
            @Override
            public void onDnrStatusChanged(@NonNull String status) {
                DnrPayload payload = DnrPayload.Companion.mapToPayload(status);
                CalvofenSDK.telemetry().post("info", UserActionType.DnrStatusChanged, "ConferenceService", "dnr", payload, "The dnr status has been updated.");
            }
        });
        mediaStreamListener.register(eventBus);
    }

    @Override
    public void stop() {

    }

    /**
     * Order matters: the offer buffer is dropped first so no pending offer is reposted. Then the
     * wrapper detaches from the bus and is told to shut down, and only then does this object
     * unsubscribe.
     */
    @Override
    public void shutdown() {
        resetAwaitingOfferCreated();
        mediaStreamListener.unregister(eventBus);
        mediaStreamListener.onShutdown();
        unregister(eventBus);
    }

    /**
     * EventBus throws if the same subscriber is registered twice, so the isRegistered check makes
     * repeated calls harmless. unregister below is guarded the same way.
     */
    @Override
    public void register(@NonNull EventBus eventBus) {
        if (!eventBus.isRegistered(this))
            eventBus.register(this);
    }

    @Override
    public void unregister(@NonNull EventBus eventBus) {
        if (eventBus.isRegistered(this))
            eventBus.unregister(this);
    }

    @Override
    public @NonNull
    FakeMediaStreamWrapper getMediaStreamListener() {
        return mediaStreamListener;
    }

    @Override
    public @Nullable
    PeerConnection.PeerConnectionState getPeerConnectionState() {
        return peerConnectionState;
    }

    /**
     * On a websocket reconnect while JOINED with a known conference id, it asks the server for an
     * ICE restart when that option is enabled. Any other state is only logged, with UNINITIALIZED
     * standing in when there is no conference information.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull SocketStateChangeCommsEvent event) {
        if (null == mediaRestApi) return;

        if (WebSocketState.CONNECTED.equals(event.getState())) {
            @Nullable String conferenceId = conferenceService.getConferenceId();
            @Nullable ConferenceInformation currentInformation = conferenceService.getCurrentConferenceInformation();

            if (null != conferenceId && null != currentInformation && ConferenceStatus.JOINED.equals(currentInformation.getConferenceState())) {
                if (conferenceService.ConferenceConfigurations.isICERestartEnabled) {
                    Logger.d("onEvent: SocketConnectEvent Joined <3");
                    Call<ResponseBody> call = mediaRestApi.iceRestart(conferenceId);
                    // The restart result is only logged. An error dumps the response body, but no
                    // rejoin or retry follows.
                    HttpHelper.enqueue(call, (response, loadedModel, error) -> {
                        if (null != error) {
                            Logger.d("onEvent: SocketConnectEvent Joined error </3");
                            HttpException.dumpErrorResponse(response);
                        } else {
                            Logger.d("onEvent: SocketConnectEvent Joined responded <3");
                        }
                    });
                } else {
                    Logger.d("onEvent: socket state opened while in conference but no isICERestartEnabled() = true. A reconnect may be longer");
                }
            } else {
                ConferenceStatus status = ConferenceStatus.UNINITIALIZED;
                if (null != currentInformation) {
                    status = currentInformation.getConferenceState();
                }
                Logger.d("onEvent: SocketConnectEvent not rejoined </3 " + status + " " + conferenceId);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ParticipantAdded event) {
        onParticipantAddedOrUpdated(event.conferenceId, event.participantId, new ParticipantInfo(event.name, event.externalId, event.avatarUrl),
                ConferenceParticipantStatus.fromString(event.status), true, event.participantType, event.isAudio());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ParticipantUpdated event) {
        onParticipantAddedOrUpdated(event.conferenceId, event.participantId, new ParticipantInfo(event.name, event.externalId, event.avatarUrl),
                ConferenceParticipantStatus.valueOf(event.status), false, event.participantType, event.isAudio());
    }

    /**
     * Rejects with NotInConferenceException when there is no current conference. Otherwise it
     * loads the join response's participants, replays each one as an added participant, and then
     * answers the server's offer if the response carries one.
     */
    @Override
    public @NonNull
    Promise<Conference> startNegotiation(JoinConferenceResponse join, Conference conference) {

        List<RestParticipant> participants = join.getParticipants();
        // Used only in the log line below. It is -1 when the response has no participant list,
        // which keeps "no list" apart from an empty list (0).
        int count = (null != participants) ? participants.size() : -1;

        ConferenceInformation currentConference = conferenceService.getCurrentConferenceInformation();
        if (null == currentConference) {
            return Promise.reject(new NotInConferenceException());
        }

        // Bulk conversion of the REST participants into conference participants. The loop below
        // still runs each one through onParticipantAddedOrUpdated so status handling and events
        // apply.
        currentConference.participantsToConferenceParticipants(join.getParticipants(), participantFactory);

        Opt<ParticipantInfo> optionalParticipantInfo = Opt.of(sessionService.getParticipantInfo());
        // Falls back to an empty id when the session has none. The name, external id and avatar
        // fall back to null when no participant info is stored.
        String participantId = Opt.of(sessionService).then(SessionService::getParticipantId).or("");
        String name = optionalParticipantInfo.then(ParticipantInfo::getName).orNull();
        String external = optionalParticipantInfo.then(ParticipantInfo::getExternalId).orNull();
        String avatarUrl = optionalParticipantInfo.then(ParticipantInfo::getAvatarUrl).orNull();

        Logger.d("onConferenceResumedInternal: resuming with participants ? " + participants + " " + count);
        if (null != participants) {
            for (RestParticipant conferenceParticipant : participants) {
                Logger.d("onConferenceResumedInternal: call onParticipantAddedOrUpdated " + conferenceParticipant);
                // Participant type is null, so existing types are kept, and audioOn is false with
                // isAdded true. Under the rule in onParticipantAddedOrUpdated no audio state is
                // forwarded for these replayed participants.
                onParticipantAddedOrUpdated(conference.getId(),
                        conferenceParticipant.getParticipantId(),
                        conferenceParticipant.getParticipantInfo(),
                        ConferenceParticipantStatus.fromString(conferenceParticipant.getStatus()),
                        true,
                        null, false);
            }
        }

        // A join response with neither candidates nor description has nothing to answer, so the
        // conference resolves at once and the offer buffer is not flushed.
        if (null == join.getCandidates() && null == join.getDescription()) {
            Logger.d("onConferenceResumedInternal: candidates + description");
            return Promise.resolve(conference);
        } else {
            Logger.d("onConferenceResumedInternal: having candidates and description");

            // The answer is made for the local participant with device "ANDROID", and flushOffers
            // is true. Once this answer succeeds, any OfferCreated events buffered meanwhile are
            // reposted.
            return new Promise<>(solver -> handleAnswer(
                    join.getConferenceId(),
                    participantId,
                    external,
                    name,
                    avatarUrl,
                    "ANDROID",
                    join.getDescription(),
                    join.getCandidates(),
                    join.getState(),
                    true)
                    .then((ThenVoid<Conference>) solver::resolve)
                    .error(solver::reject));
        }
    }

    /**
     * Shared handler for added, updated and replayed participants. It ignores events for any
     * conference other than the current one and does nothing when the local participant id is
     * unknown. It then creates or updates the participant, applies status and audio changes to the
     * stream wrapper, and posts an SDK event unless the timeout has fired.
     */
    private void onParticipantAddedOrUpdated(@NonNull final String conferenceId,
                                             @NonNull final String participantId,
                                             @Nullable final ParticipantInfo participantInfo,
                                             @NonNull ConferenceParticipantStatus status,
                                             final boolean isAdded,
                                             final @Nullable String participantType,
                                             boolean audioOn) {
        String currentConferenceId = Opt.of(conferenceService.getConference()).then(Conference::getId).orNull();
        if (null == conferenceId || !conferenceId.equals(currentConferenceId)) {
            Logger.d("onEvent: onParticipantAddedOrUpdated for another conference, skipping");
            return;
        }

        String userId = sessionService.getParticipantId();
        if (null == userId) {
            return;
        }

        boolean isExistingParticipant = false;
        // Captured before any status change; its presence alone decides below whether a leaving
        // participant's streams are cleared.
        MediaEngine mediaEngine = mediaDeviceService.getMedia();

        final ConferenceInformation information = conferenceService.getConferenceInformation(conferenceId);
        final Conference conference = information.getConference();
        Participant participant = conference.findParticipantById(participantId);

        // For an existing participant, info and type are replaced only when provided, so a null
        // value from an event keeps the previous one. A new participant is created with the info
        // as given and added to the conference.
        if (null != participant) {
            isExistingParticipant = true;
            if (null != participantInfo) {
                participant.setParticipantInfo(participantInfo);
            }
            if (null != participantType) {
                participant.setParticipantType(ParticipantType.from(participantType));
            }
        } else {
            participant = this.participantFactory.createParticipant(participantId, participantInfo);
            if (null != participantType) {
                participant.setParticipantType(ParticipantType.from(participantType));
            }

            conference.updateParticipant(participant);
        }

        /*
        Always update status
         */
        participant.updateStatus(status);

        // The wrapper is told about leaving (LEFT or DECLINE) and about joining (ON_AIR). For
        // leaving participants the service also drops their streams from the conference. Other
        // statuses skip this switch.
        switch (status) {
            case LEFT:
            case DECLINE:
                mediaStreamListener.onParticipantLeft(participant);
                conferenceService.removeStreamsForParticipantWhateverConference(conference, participant);
                break;
            case ON_AIR:
                mediaStreamListener.onParticipantJoined(participant);
                break;
        }

        // Types that cannot carry audio always report audio off, whatever the event said.
        if (!participant.participantType().canHaveAudio()) {
            audioOn = false;
        }

        //for added, for not prevent skip audio on state, default parameter is "" but we force using an audio state
        if (isAdded && !audioOn) {
            Logger.d("onParticipantAddedOrUpdated: not managing audio state for participant added:=" + isAdded + " audio:=" + audioOn);
        } else {
            //if participant is added audio state event might be not present
            Logger.d("onParticipantAddedOrUpdated: try to manage audio state for participant updated");
            mediaStreamListener.onParticipantUpdated(participant, audioOn);
        }

        // LEFT and DECLINE clear the participant's local streams only when a media engine existed
        // at the start. A CONNECTING status from anyone other than the local user cancels the
        // waiting timeout. Other statuses are only logged.
        switch (status) {
            case LEFT:
            case DECLINE:
                if (null != mediaEngine) {
                    participant.streamsHandler().removeAllStreams();
                    Logger.d("In mConference participant with id: " + participant + " status updated to " + status);
                }
                break;
            case CONNECTING:
                if (!userId.equals(participant.getId())) {
                    Logger.d("Cancelling timeout timer from participant connecting");
                    conferenceService.cancelTimeout();
                }
                break;
            default:
                Logger.d("status not managed updated to " + status);
        }

        // No participant event is posted once the waiting timeout has fired.
        if (!conferenceService.isTimeoutTriggered()) {
            switch (status) {
                // A DECLINE from another participant checks telecom mode, posts
                // ParticipantUpdatedEvent and stops. A DECLINE from the local participant has no
                // break here, so it runs the LEFT case and then default, and may post
                // ParticipantAddedEvent if the participant was new.
                case DECLINE:
                    if (!participantId.equals(sessionService.getParticipantId())) {
                        Logger.d("Conference participant with id: " + participantId + " declined the call");
                        checkForTelecomEvent(conferenceId, participantId);
                        eventBus.post(new ParticipantUpdatedEvent(conference, participant));
                        break;
                    }
                // LEFT checks telecom mode and then falls through to default. Default posts
                // ParticipantUpdatedEvent for a participant that existed before this call and
                // ParticipantAddedEvent for one created here.
                case LEFT:
                    checkForTelecomEvent(conference.getId(), participant.getId());
                default:
                    if (isExistingParticipant) {
                        eventBus.post(new ParticipantUpdatedEvent(conference, participant));
                    } else {
                        eventBus.post(new ParticipantAddedEvent(conference, participant));
                    }
                    break;
            }
        }
    }

    /**
     * Acts only in telecom mode and only when the event belongs to the current conference. It
     * leaves the conference when the given participant id is non-empty and differs from the id in
     * CalvofenPreferences, so in a two-party telecom call the other side leaving or declining ends
     * the local session.
     */
    private void checkForTelecomEvent(String conferenceId, String participantId) {
        // if current user/participant has decline/leave, then stop this session
        ConferenceInformation conferenceInformation = conferenceService.getCurrentConferenceInformation();
        Logger.d("checkForTelecomEvent: having currentConference ? " + conferenceInformation);
        if (null != conferenceInformation && conferenceInformation.isTelecomMode()) {
            Conference currentConference = conferenceInformation.getConference();

            // if the decline is for current conference
            if (null != conferenceId && conferenceId.equals(currentConference.getId())) {
                String currentUserId = CalvofenPreferences.id();

                if (!TextUtils.isEmpty(participantId) && null != currentUserId && !currentUserId.equals(participantId)) {
                    // The leave promise's result is only logged; failure does not change any state
                    // here.
                    conferenceService.leave().then((ThenVoid<Boolean>) result -> Logger.d("onCall: conference left since declined/left event"))
                            .error(error -> Logger.e("onError: conference left since declined/left event", error));
                }
            }
        } else {
            //everything that is related to telecom is optional, default to no.
            Logger.d("checkForTelecomEvent: not a telecom mode");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OfferCreated event) {
        Conference currentConference = conferenceService.getConference();
        String conferenceId = Opt.of(currentConference).then(Conference::getId).orNull();

        if (null != offersFromWebSocketInInvalidState) {
            Logger.d("onEvent: discarded received offer, the media engine is not properly handled right now. " +
                    "Pushing the offer in temp list, the stack will be managed later");
            offersFromWebSocketInInvalidState.add(event);
            return;
        }

        if (null != currentConference && null != conferenceId && conferenceId.equals(event.getConferenceId())) {
            Participant participant = conferenceService.findParticipantById(event.getParticipantId());

            // An offer can arrive before the participant's add event. The participant is then
            // created from the offer's name, external id and avatar, and announced with
            // ParticipantAddedEvent before answering.
            if (null == participant) {
                participant = participantFactory.createParticipant(event.getParticipantId(),
                        new ParticipantInfo(event.getName(), event.getExternalId(), event.getAvatarUrl()));
                Logger.d("run: WARNING obtained OfferCreated for participant which did not existed " + participant);
                currentConference.updateParticipant(participant);
                eventBus.post(new ParticipantAddedEvent(currentConference, participant));
            }

            // flushOffers is false, so answering a single websocket offer never drains the buffer.
            // Only the join path does that.
            handleAnswer(event.getConferenceId(),
                    event.getParticipantId(),
                    event.getExternalId(),
                    event.getName(),
                    event.getAvatarUrl(),
                    event.getDevice(),
                    event.getDescription(),
                    event.getCandidates(),
                    event.getState(),
                    false)
                    .then((ThenVoid<Conference>) conf ->
                            Logger.d("onCall: answer called, result is " + conf + " " + event.getParticipantId() + " " + CalvofenPreferences.id()))
                    .error(exception -> {
                        Logger.e("onEvent: handleAnswer on OfferCreated failed " +
                                "- try to rejoin -" + exception.getMessage());
                        if (!conferenceService.isRejoining()) {
                            if (conferenceService.rejoin()) {
                                Logger.d("onEvent: handleAnswer on OfferCreated failed - rejoining");
                            } else {
                                Logger.d("onEvent: handleAnswer on OfferCreated failed - rejoin fail limit reached?");
                            }
                        } else {
                            Logger.d("onEvent: handleAnswer on OfferCreated failed - already rejoining");
                        }
                    });
        } else {
            Logger.d("onEvent: OfferCreated for another conference");
        }
    }

    /**
     * Runs on the main thread from onStreamRemovedFromInformation. A missing participant is
     * created only when a conference exists. Without one, nothing is removed and the participant
     * list is logged.
     */
    private void removeStreamForParticipant(@NonNull String peerId, MediaStreamType mediaStreamType) {
        ConferenceInformation information = conferenceService.getCurrentConferenceInformation();

        Participant participant = conferenceService.findParticipantById(peerId);

        if (null != information && null == participant) {
            Logger.d("run: WARNING remove stream for participant which did not existed " + peerId);
            participant = participantFactory.createParticipant(peerId, null);
            information.getConference().updateParticipant(participant);
        }

        Logger.d("Remove stream " + mediaStreamType + " for participant " + participant);

        if (null != information) {
            // The first stream of the type is read before removal so the event can carry it. If
            // the participant had no such stream, no event is posted. Fake participants never
            // produce the event.
            MediaStream stream = participant.streamsHandler().getFirst(mediaStreamType);
            participant.streamsHandler().remove(mediaStreamType);

            if (null != stream) {
                if (ConferenceUtils.isFakeParticipant(participant)) {
                    //nothing to post
                } else {
                    eventBus.post(new StreamRemovedEvent(information.getConference(), participant, stream));
                }
            }
        } else {
            Logger.d("run: unknown participant in stream updated" + Arrays.toString(conferenceService.getParticipants().toArray()));
        }
    }

    /**
     * Builds and sends the answer to one peer's offer and resolves with the conference. It rejects
     * before touching the engine when the engine is missing or stopped, or when conferenceId
     * differs from the current conference id. When flushOffers is true, buffered offers are
     * reposted after the server accepts the answer.
     */
    public Promise<Conference> handleAnswer(@NonNull String conferenceId,
                                            @NonNull String participantId,
                                            @Nullable String externalId,
                                            @Nullable String name,
                                            @Nullable String avatarUrl,
                                            @NonNull String device,
                                            @NonNull OfferDescription offerDescription,
                                            @NonNull List<OfferCandidate> offerCandidates,
                                            @Nullable String state,
                                            boolean flushOffers) {
        return new Promise<>(solver -> {
            MediaSDK media = mediaDeviceService.getMedia();
            if (null == media) {
                Promise.reject(solver, new MediaEngineException("handleAnswer media is null"));
                return;
            }
            if (media.isStopped()) {
                Promise.reject(solver, new MediaEngineException("handleAnswer media is stopped"));
                return;
            }

            //check conferenceId
            if (!conferenceId.equals(conferenceService.getConferenceId())) {
                Logger.d("onCall: CONFERENCE IS NOT THE SAME ! ANSWER SHALL BE DISCARDED");
                Promise.reject(solver, new MediaEngineException("handleAnswer conference id has changed"));
                return;
            }

            // The offer's SDP goes to the device service before the answer is created.
            mediaDeviceService.updateSDP(offerDescription.sdp);

            SdpDescription description = new SdpDescription(offerDescription.type, offerDescription.sdp);
            description.oid = offerDescription.oid;
            description.state = state;

            // Candidate line indexes arrive as strings. parseInt throws NumberFormatException for
            // a non-numeric value, and that error goes to the promise executor rather than to the
            // error handler below.
            List<SdpCandidate> fixedCandidates = new ArrayList<>();
            for (OfferCandidate candidate : offerCandidates) {
                Logger.d("onCall: sdpcandidate " + candidate.getMid() + " " + candidate.getmLine());
                fixedCandidates.add(new SdpCandidate(candidate.getMid(), Integer.parseInt(candidate.getmLine()), candidate.getSdp()));
            }
            Logger.d("handleAnswer: offer := " + participantId + " " + externalId);
            Logger.d("handleAnswer: " + participantId + " " + externalId + " " + description.ssrc);

            // The conference is read once here and reused after the asynchronous answer.
            // Participants are attached to this instance even if the current conference changes
            // before the engine replies.
            final Conference conference = conferenceService.getConference();
            // During a rejoin the requested peer state is forced to "CLOSE" instead of the offer's
            // state. Otherwise the offer's state string, possibly null, is parsed.
            final @Nullable PeerConnectionState requestedState = PeerConnectionState.from(conferenceService.isRejoining() ? "CLOSE" : state);
            media.createAnswerForPeer(participantId,
                    requestedState, description.ssrc, description, fixedCandidates)
                    .then((ThenPromise<SdpMessage, Integer>) message -> {
                        // The engine answers asynchronously. A conference id that became null
                        // meanwhile means the conference was left, so the answer is not sent.
                        if (null == conferenceService.getConferenceId()) {
                            Logger.d("onMessage: INVALID CONFERENCE ID WHEN OFFER IS RECEIVED");
                            return Promise.reject(new MediaEngineException("answer created but conference id has changed"));
                        }

                        Participant participant = null;
                        // Scans the captured conference by id; with duplicate ids the last match
                        // wins. The participant's info is then overwritten from the offer, or a
                        // new participant is added.
                        for (Participant in_conf : conference.getParticipants()){
                            if (in_conf.getId() != null && in_conf.getId().equals(participantId)){
                                participant = in_conf;
                            }
                        }
                        ParticipantInfo infos = ParticipantUtils.createParticipantInfo(participantId, name, externalId, avatarUrl);
                        if (participant == null) {
                            participant = participantFactory.createParticipant(participantId, infos);
                            conference.updateParticipant(participant);
                        } else {
                            participant.setParticipantInfo(infos);
                        }
                        // Chains the REST call, so this promise resolves only when the server
                        // returns 200.
                        return answer(participantId, message);
                    })
                    .then((ThenVoid<Integer>) result -> {
                        Logger.d("onSuccess: " + result);

                        if (flushOffers) {
                            flushAwaitingOfferCreated();
                        }

                        solver.resolve(conference);
                    })
                    .error(error -> {
                        // Answer failures carry a ParticipantAddedErrorEvent, which is posted on
                        // the bus before the error is reported and the promise is rejected. Other
                        // failures are only reported.
                        if (error instanceof ParticipantAddedErrorEventException) {
                            eventBus.post(((ParticipantAddedErrorEventException) error).event);
                        }

                        Logger.e("Fail to create answer for peer " + participantId + " with error - " + error.getMessage());
                        conferenceService.tryReportMediaException(error);
                        solver.reject(error);
                    });
        });
    }

    /**
     * Sends the SDP answer for one peer and resolves with the HTTP status, which is always 200 on
     * success. It checks in order for a missing REST API, no current conference, and a null
     * message, each with its own rejection.
     */
    protected Promise<Integer> answer(@NonNull String peerId,
                                      @Nullable SdpMessage message) {
        return new Promise<>(solver -> {

            if (null == mediaRestApi) {
                Promise.reject(solver, new CalvofenSDKNotInitializedException());
                return;
            }

            if (null == conferenceService.getConferenceId()) {
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            if (null == message) {
                Promise.reject(solver, new ParticipantAddedErrorEventException(new ParticipantAddedErrorEvent("Invalid message")));
                return;
            }

            Logger.d("answer: peer := " + peerId + " message := " + message);

            Call<ResponseBody> call = mediaRestApi.answerConference(conferenceService.getConferenceId(), peerId, message.getDescription());
            HttpHelper.enqueue(call, (response, loadedModel, error) -> {
                // A null response gives code 0. Any transport error rejects first; otherwise any
                // status other than 200 rejects with the code as text. For example, a 204 rejects
                // with the message "204".
                int code = Opt.of(response).then(Response::code).or(0);

                if (null != error) {
                    HttpException.dumpErrorResponse(response);
                    //post a fake ParticipantAdded Error to the bus for default failing behavior

                    Promise.reject(solver, new ParticipantAddedErrorEventException(new ParticipantAddedErrorEvent(Opt.of(error).then(Throwable::getMessage).or("invalid error"))));
                } else if (200 != code) {
                    Promise.reject(solver, new ParticipantAddedErrorEventException(new ParticipantAddedErrorEvent(code + "")));
                } else {
                    solver.resolve(code);
                }
            });
        });
    }

    /**
     * Answers an offer without conference checks and reports success as a boolean. It resolves
     * true after the server accepts the answer and false on any failure, so callers never see a
     * rejection from the answer step.
     */
    @Override
    public @NonNull
    Promise<Boolean> createMediaAnswer(@NonNull String participantId, @Nullable OfferDescription offerDescription,
                                       @Nullable List<OfferCandidate> offerCandidates, @Nullable String state) {
        return new Promise<>(solver -> {

            MediaSDK media = mediaDeviceService.getMedia();

            // A null offer description yields empty SDP, type and oid. Unlike handleAnswer, the
            // offer's state is not attached to the description, and no rejoin override is applied.
            String sdp = Opt.of(offerDescription).then(offer -> offer.sdp).or("");
            String type = Opt.of(offerDescription).then(offer -> offer.type).or("");
            String oid = Opt.of(offerDescription).then(offer -> offer.oid).or("");

            if (null == media) {
                Promise.reject(solver, new MediaEngineException("media is null"));
                return;
            }
            mediaDeviceService.updateSDP(sdp);

            SdpDescription description = new SdpDescription(type, sdp);
            description.oid = oid;

            List<SdpCandidate> fixedCandidates = new ArrayList<>();
            // A null candidate list is treated as empty. Non-numeric line indexes throw from
            // parseInt as in handleAnswer.
            if (offerCandidates != null) {
                for (OfferCandidate candidate : offerCandidates) {
                    fixedCandidates.add(new SdpCandidate(candidate.getMid(), Integer.parseInt(candidate.getmLine()), candidate.getSdp()));
                }
            }

            @Nullable PeerConnectionState requestedState = PeerConnectionState.from(state);
            media.createAnswerForPeer(participantId,
                    requestedState, description.ssrc, description, fixedCandidates)
                    .then((ThenPromise<SdpMessage, Integer>) m -> answer(participantId, m))
                    .then((ThenVoid<Integer>) result -> solver.resolve(true))
                    .error(error -> {
                        if (error instanceof ParticipantAddedErrorEventException) {
                            eventBus.post(((ParticipantAddedErrorEventException) error).event);
                        }

                        Logger.e("Fail to create media answer for peer " + participantId + " with error - " + error.getMessage());
                        conferenceService.tryReportMediaException(error);
                        solver.resolve(false);
                    });
        });
    }

    /**
     * Installs an empty buffer: from now on every OfferCreated is queued instead of answered,
     * until a flush or reset.
     */
    @Override
    public void disableAwaitingOfferCreated() {
        offersFromWebSocketInInvalidState = new CopyOnWriteArrayList<>();
    }

    /**
     * Drops the buffer and any queued offers without reposting them; later offers are answered at
     * once.
     */
    @Override
    public void resetAwaitingOfferCreated() {
        offersFromWebSocketInInvalidState = null;
    }

    /**
     * Simulcast layer selection is not supported here. The promise always rejects with "Invalid
     * state", whatever is requested.
     */
    @Override
    public Promise<Boolean> selectSimulcastLayer(@NonNull List<ParticipantQuality> requested) {
        return new Promise<>(solver -> {
            solver.reject(new MediaEngineException("Invalid state"));
        });
    }

    /**
     * The buffer reference is cleared before reposting. onEvent therefore sees null and answers
     * each reposted offer instead of queueing it again. Offers are reposted in arrival order, and
     * a failure in one post is logged without stopping the rest.
     */
    private void flushAwaitingOfferCreated() {
        CopyOnWriteArrayList<OfferCreated> list = offersFromWebSocketInInvalidState;
        offersFromWebSocketInInvalidState = null;
        if (null != list) {
            for (OfferCreated offer : list) {
                try {
                    eventBus.post(offer);
                } catch (Exception e) {
                    Logger.e("onConferenceResumedInternal: posting offers failed " + offer + " with error - " + e.getMessage());
                }
            }
        }
    }
}
