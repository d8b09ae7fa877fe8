/*
 * Drives conference media through an RTS stream instead of exchanging peer offers. When the joined
 * conference reports a stream IN_PROGRESS, startRts runs these steps in order: subscribe over HTTP
 * for a websocket URL and ICE servers, open the websocket, create a local offer, send it in a view
 * command, and apply the returned SDP as the remote answer. The session lives in currentState,
 * currentRtsInfo, rtsWebSocket, rtsIceServers and simulcastLayers, which clean() resets together.
 * Starts, stops and restarts are enqueued on one PromiseQueue. EventBus handlers react to backend
 * status, socket state and layer announcements. The wrapped stream listener turns incoming streams
 * into participant and stream events, and it creates a mixer participant for peers the conference
 * does not know.
 */
package com.calvofen.sdk.services.conference;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.stream.StreamListener;
import com.calvofen.android.media.stream.VideoTrack;
import com.calvofen.android.media.utils.PeerConnectionState;
import com.calvofen.promise.Promise;
import com.calvofen.promise.PromiseQueue;
import com.calvofen.promise.solve.PromiseExec;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.error.SocketErrorRtsEvent;
import com.calvofen.sdk.events.sdk.RtsLayersEvent;
import com.calvofen.sdk.events.sdk.RtsStatusUpdatedEvent;
import com.calvofen.sdk.events.sdk.SocketStateChangeRtsEvent;
import com.calvofen.sdk.events.v2.ParticipantAddedEvent;
import com.calvofen.sdk.events.v2.ParticipantUpdatedEvent;
import com.calvofen.sdk.events.v2.StreamAddedEvent;
import com.calvofen.sdk.events.v2.StreamRemovedEvent;
import com.calvofen.sdk.events.v2.StreamUpdatedEvent;
import com.calvofen.sdk.events.v3.PeerConnectionStatusChangedEvent;
import com.calvofen.sdk.exceptions.RtsSimulcastSelectException;
import com.calvofen.sdk.exceptions.RtsSubscribeException;
import com.calvofen.sdk.exceptions.RtsTransactionException;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.RtsStatusUpdated;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.peer.SdpMessage;
import com.calvofen.sdk.media.stream.FakeMediaStreamWrapper;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.models.RtsSubscribeResponseIceServer;
import com.calvofen.sdk.models.RtsSubscribeResult;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v1.JoinConferenceResponse;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;
import com.calvofen.sdk.models.v1.RtsInfo;
import com.calvofen.sdk.models.v1.RtsStatus;
import com.calvofen.sdk.models.v2.ParticipantType;
import com.calvofen.sdk.network.websocket.RtsEvents;
import com.calvofen.sdk.network.websocket.RtsLayersDataLayer;
import com.calvofen.sdk.network.websocket.RtsSelectCommand;
import com.calvofen.sdk.network.websocket.RtsSelectDataLayer;
import com.calvofen.sdk.network.websocket.RtsViewCommand;
import com.calvofen.sdk.network.websocket.RtsViewResponse;
import com.calvofen.sdk.network.websocket.RtsWebSocket;
import com.calvofen.sdk.network.websocket.WaitForRtsSocket;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SdkEnvironmentHolder;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.simulcast.ParticipantQuality;
import com.calvofen.sdk.services.simulcast.Quality;
import com.calvofen.sdk.telemetry.UserActionType;
import com.calvofen.sdk.telemetry.payloads.DnrPayload;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.sdk.utils.PeerInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.PeerConnection;

public class MediaRtsNegotiator implements MediaNegotiator {
    private static final CalvofenLogger Logger = new CalvofenLogger(MediaRtsNegotiator.class.getSimpleName());
    /**
     * Display name and external id given to the participant created for an unknown stream peer.
     * stopRts finds that participant again by this external id.
     */
    private static final String RTS_MIXER_NAME = "Mixer Mix";
    private static final String RTS_MIXER_EXTERNAL_ID = "mixer_mix";

    /**
     * Stages of the RTS session. startRts only begins a fresh start from INACTIVE. stopRts only
     * acts from JOINING or JOINED. LEAVING makes further starts resolve false until clean()
     * returns the state to INACTIVE.
     */
    private enum RtsState {
        INACTIVE,
        JOINING,
        JOINED,
        LEAVING
    }


    @NonNull
    private RtsState currentState = RtsState.INACTIVE;

    @NonNull
    private boolean shouldRestartRts = false;

    @NonNull
    private RtsInfo currentRtsInfo = new RtsInfo();

    @NonNull
    private final SdkEnvironmentHolder sdkEnvironmentHolder;

    @NonNull
    private final SessionService sessionService;

    @NonNull
    private final ConferenceService conferenceService;
    @NonNull
    private final MediaDeviceService mediaDeviceService;

    @NonNull
    private final ParticipantFactory participantFactory;

    @NonNull
    private final EventBus eventBus;

    /**
     * Built in the constructor around an anonymous StreamListener. It is registered on the bus
     * there and unregistered only by shutdown.
     */
    @NonNull
    private final FakeMediaStreamWrapper mediaStreamListener;

    /**
     * Created only after a successful subscribe call, and closed and set to null by clean(). While
     * it is null, the view and select commands are rejected instead of sent.
     */
    @Nullable
    private RtsWebSocket rtsWebSocket;

    /**
     * ICE servers from the subscribe response. They are kept in a field so the next promise step
     * can build the RTCConfiguration from them.
     */
    @NonNull
    private List<RtsSubscribeResponseIceServer> rtsIceServers = Collections.emptyList();

    /**
     * Starts CLOSED, follows the listener's status callbacks, and is forced back to CLOSED by
     * clean().
     */
    @NonNull
    private PeerConnection.PeerConnectionState peerConnectionState;

    /**
     * Active layers from the latest RtsLayersEvent. selectSimulcastLayer searches this list by
     * encoding id, and clean() empties it.
     */
    @NonNull
    private List<RtsLayersDataLayer> simulcastLayers = Collections.emptyList();

    /**
     * Serialises start, stop and restart requests so their tasks run one after another instead of
     * interleaving.
     */
    @NonNull
    private final PromiseQueue startStopQueue;

    /**
     * Maps a quality to the encoding id found in the layer list: HD gives "h", MD gives "m", and
     * SD or any other value gives "l". For example, requesting MD matches only a layer whose
     * encoding id is "m".
     */
    @NonNull
    private static String simulcastQualityToEncodingId(@NonNull final Quality quality) {
        switch (quality) {
            case HD:
                return "h";
            case MD:
                return "m";
            case SD:
                return "l";
            default:
                return "l";
        }
    }

    /**
     * Registers this object on the bus before the queue and the listener exist. It then builds the
     * stream listener over conference lookups and registers that listener on the same bus.
     */
    public MediaRtsNegotiator(@NonNull SdkEnvironmentHolder sdkEnvironmentHolder,
                              @NonNull ConferenceService conferenceService,
                              @NonNull SessionService sessionService,
                              @NonNull EventBus eventBus,
                              @NonNull MediaDeviceService mediaDeviceService,
                              @NonNull final ParticipantFactory participantFactory) {
        this.sdkEnvironmentHolder = sdkEnvironmentHolder;
        this.conferenceService = conferenceService;
        this.sessionService = sessionService;
        this.eventBus = eventBus;
        this.mediaDeviceService = mediaDeviceService;
        this.participantFactory = participantFactory;
        // Starts CLOSED so the non-null field has a value before any status callback arrives.
        peerConnectionState = PeerConnection.PeerConnectionState.CLOSED;
        register(this.eventBus);

        this.startStopQueue = new PromiseQueue();

        // Each stream callback maps a peer id to a participant in the current conference and posts
        // the matching stream event. Add and update do nothing at all when there is no current
        // conference information.
        mediaStreamListener = new FakeMediaStreamWrapper(conferenceService, sessionService, conferenceService::findParticipantById, new StreamListener() {


            @Override
            public void onStreamAdded(@NonNull String peer, @NonNull MediaStream mediaStream) {
                // Every stream on this path is treated as a camera stream, so the removal callback
                // below clears the camera slot.
                final PeerInformation information = new PeerInformation(peer, MediaStreamType.Camera);
                ConferenceInformation conferenceInformation = conferenceService.getCurrentConferenceInformation();
                if (null == conferenceInformation) return;

                Participant participant = conferenceService.findParticipantById(peer);
                log("New stream for participant " + peer + " participant := " + participant);

                // A stream from a peer not yet in the conference is taken as the RTS mixer. A
                // MIXER_MIX participant is created, stored, made the only video-forwarded
                // participant, and announced as joined before its stream is attached.
                if (null == participant) {
                    log("Obtained new stream for participant which did not existed " + peer);
                    participant = createRtsMixerParticipant(peer);

                    conferenceInformation.getConference().updateParticipant(participant);
                    List<String> peersId = new ArrayList<>();
                    peersId.add(peer);
                    conferenceInformation.getVideoForwarding().setVideoParticipants(peersId);

                    mediaStreamListener.onParticipantJoined(participant);
                    eventBus.post(new ParticipantAddedEvent(conferenceInformation.getConference(), participant));
                } else {
                    // A known participant whose stream arrives is marked ON_AIR before the
                    // conference copy is refreshed.
                    participant.updateStatus(ConferenceParticipantStatus.ON_AIR);
                    conferenceInformation.getConference().updateParticipant(participant);
                }

                if (!peer.equalsIgnoreCase(sessionService.getParticipantId())) {
                    //in case of a remote participant, I have to detect if the remote participant connected by
                    //either video or audio. That way, I can close the potential timeout task
                    if (conferenceService.ConferenceConfigurations.TelecomWaitingForParticipantTimeout != -1) {
                        conferenceService.cancelTimeout();
                    }
                }

                // The stream is attached before the events are posted, so subscribers that read
                // the participant's streams already find it.
                participant.streamsHandler()
                        .insertOrUpdate(mediaStream);

                // The flag tells the wrapper whether the stream carries audio. For example, a
                // video-only stream passes false.
                mediaStreamListener.onParticipantUpdated(participant, !mediaStream.audioTracks().isEmpty());
                eventBus.post(new StreamAddedEvent(conferenceInformation.getConference(), participant, mediaStream));
                log("onStreamAdded", information, mediaStream);
            }

            @Override
            public void onStreamUpdated(@NonNull String peer, @NonNull MediaStream mediaStream) {
                final PeerInformation information = new PeerInformation(peer, MediaStreamType.Camera);
                ConferenceInformation conferenceInformation = conferenceService.getCurrentConferenceInformation();
                if (null == conferenceInformation) return;

                Participant participant = conferenceService.findParticipantById(peer);
                // Same fallback as in onStreamAdded, but without the joined notification or
                // ParticipantAddedEvent. A known participant's status is left unchanged here.
                if (null == participant) {
                    log("run: Obtained updated stream for participant which did not existed " + peer);
                    participant = createRtsMixerParticipant(peer);

                    conferenceInformation.getConference().updateParticipant(participant);
                    List<String> peersId = new ArrayList<>();
                    peersId.add(peer);
                    conferenceInformation.getVideoForwarding().setVideoParticipants(peersId);
                }
                log("Updated stream for participant " + participant);
                conferenceInformation.getConference().updateParticipant(participant);
                participant.streamsHandler()
                        .insertOrUpdate(mediaStream);

                eventBus.post(new StreamUpdatedEvent(conferenceInformation.getConference(), participant, mediaStream));
                log("onStreamUpdated " + peer, information, mediaStream);
            }

            @Override
            public void onStreamRemoved(@NonNull String peer) {
                final PeerInformation information = new PeerInformation(peer, MediaStreamType.Camera);
                ConferenceInformation conferenceInformation = conferenceService.getCurrentConferenceInformation();
                // Unlike add and update, the participant is looked up before the conference check.
                // The closing log lines run even when there is no conference.
                Participant participant = conferenceService.findParticipantById(peer);
                if (null != conferenceInformation) {

                    if (null == participant) {
                        Logger.d("run: WARNING remove stream for participant which did not existed " + peer);
                        // An unknown peer gets a plain participant with no info, not a mixer, so
                        // the removal below has an object to act on.
                        participant = participantFactory.createParticipant(peer,null);
                        conferenceInformation.getConference().updateParticipant(participant);
                    } else {
                        // Only remote participants are marked LEFT. The local participant keeps
                        // its status when its stream goes away.
                        if (!participant.isLocal()) {
                            participant.updateStatus(ConferenceParticipantStatus.LEFT);
                        }
                        conferenceInformation.getConference().updateParticipant(participant);
                    }

                    // The stream is read before it is removed so it can be reported. No
                    // StreamRemovedEvent is posted when that slot was already empty.
                    MediaStream mediaStream = participant.streamsHandler().getFirst(information.calculatedMediaStreamType);
                    participant.streamsHandler().remove(information.calculatedMediaStreamType);
                    if (null != mediaStream) {
                        eventBus.post(new StreamRemovedEvent(conferenceInformation.getConference(), participant, mediaStream));
                    }
                } else {
                    Logger.d("run: unknown participant in stream remove");
                }
                Logger.d("Remove stream " + information.calculatedMediaStreamType + " for participant " + participant);
                log("onStreamRemoved", information, null);
            }

            // Screen stream, shutdown, ICE candidate and Dvc error callbacks are left empty on
            // this path.
            @Override
            public void onScreenStreamAdded(@NonNull String peer, @NonNull MediaStream mediaStream) {
            }

            @Override
            public void onScreenStreamRemoved(@NonNull String peer) {
            }

            @Override
            public void onShutdown() {

            }

            @Override
            public void onIceCandidateDiscovered(@Nullable String peer, @NonNull SdpCandidate[] sdpCandidates) {

            }

            @Override
            public void onPeerConnectionError(@Nullable String peer, @NonNull Throwable throwable) {
                // Peer connection failures are passed to the conference service to report; the
                // session state is not changed here.
                conferenceService.tryReportMediaException(throwable);
            }

            @Override
            public void onDvcError(@NonNull String peer, @NonNull String error) {

            }

            @Override
            public void onPeerConnectionStatusChanged(@NonNull String peerId, @NonNull PeerConnection.PeerConnectionState peerConnectionState) {
                // Stores the state for getPeerConnectionState and forwards it as an event.
                MediaRtsNegotiator.this.peerConnectionState = peerConnectionState;
                eventBus.post(new PeerConnectionStatusChangedEvent(peerId, peerConnectionState));
            }

            @Override
            public void onDnrStatusChanged(@NonNull String payload) {
                // Parses the Dnr status payload and posts it to telemetry as an info-level entry.
                DnrPayload dnrPayload = DnrPayload.Companion.mapToPayload(payload);

                CalvofenSDK.telemetry().post(
                        "info",
                        UserActionType.DnrStatusChanged,
                        "ConferenceService",
                        "dnr",
                        dnrPayload,
                        "The dnr status has been updated.");
            }

            // Multi-line stream dump, printed only when ConferenceService.STREAM_LISTENER_LOG is
            // on.
            private void log(String key, PeerInformation information, @Nullable MediaStream mediaStream) {
                if (!ConferenceService.STREAM_LISTENER_LOG) return;

                Logger.d(key + ": >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                Logger.d(key + ": " + information.index + " " + information.peerId + " " + information.type);

                if (null != mediaStream) {
                    Logger.d(key + ": label:=" + mediaStream.label());
                    Logger.d(key + ": peerId:=" + mediaStream.peerId());
                    Logger.d(key + ": videoTracks:=" + mediaStream.videoTracks().size());
                    Logger.d(key + ": audioTracks:=" + mediaStream.audioTracks().size());

                    for (VideoTrack videoTrack : mediaStream.videoTracks()) {
                        Logger.d("videoTrack " + videoTrack.id());
                    }
                }
                Logger.d(key + ": <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            }

            private void log(String log) {
                if (!ConferenceService.STREAM_LISTENER_LOG) return;
                Logger.d("log: " + log);
            }
        });
        mediaStreamListener.register(this.eventBus);
    }

    /**
     * Calls stopRts directly, not through the queue, and keeps both bus registrations. A failure
     * is only logged.
     */
    @Override
    public void stop() {
        stopRts().error(exception -> Logger.e("Fail to stop RTS negotiator - " + exception.getMessage()));
    }

    /**
     * Stops through the queue, then unregisters both the listener and this object. On failure it
     * also shuts the listener down and posts an ERROR status with the current conference, which
     * may be null.
     */
    @Override
    public void shutdown() {
        stopRtsEnqueue()
                .then(result -> {
                    mediaStreamListener.unregister(eventBus);
                    unregister(eventBus);
                })
                .error(exception -> {
                    mediaStreamListener.unregister(eventBus);
                    mediaStreamListener.onShutdown();
                    unregister(eventBus);
                    Logger.e("Fail to shutdown RTS negotiator - " + exception.getMessage());
                    Conference conference = Opt.of(conferenceService.getConference()).orNull();
                    eventBus.post(new RtsStatusUpdatedEvent(RtsStatus.ERROR, conference, exception));
                });
    }

    @Override
    public void register(@NonNull EventBus eventBus) {
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Override
    public void unregister(@NonNull EventBus eventBus) {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    @Override
    @NonNull
    public FakeMediaStreamWrapper getMediaStreamListener() {
        return mediaStreamListener;
    }

    @Override
    @Nullable
    public PeerConnection.PeerConnectionState getPeerConnectionState() {
        return peerConnectionState;
    }


    /**
     * Both offer-tracking hooks are empty here, because this negotiator creates its only offer
     * inside startRts.
     */
    @Override
    public void disableAwaitingOfferCreated() {
    }

    @Override
    public void resetAwaitingOfferCreated() {
    }

    /**
     * Remote offers are never answered on this path. Every call returns a promise rejected with an
     * "Invalid state" MediaEngineException.
     */
    @NonNull
    @Override
    public Promise<Boolean> createMediaAnswer(@NonNull String peerId,
                                              @Nullable OfferDescription offerDescription,
                                              @Nullable List<OfferCandidate> offerCandidates,
                                              @Nullable String type) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> solver.reject(new MediaEngineException("Invalid state")));
    }


    @NonNull
    @Override
    public Promise<Conference> startNegotiation(final JoinConferenceResponse information, Conference conference) {
        RtsInfo rtsInfo = information.getRtsInfo();
        updateLocalParticipant();

        // A missing rtsInfo or a missing status is treated the same as a stream that has not
        // started.
        if (rtsInfo != null && rtsInfo.getStatus() != null && rtsInfo.getStatus().equals(RtsStatus.IN_PROGRESS)) {
            return new Promise<>((PromiseSolver<Conference>) solver -> {
                startRtsEnqueue(rtsInfo).then(result -> {
                    Logger.i("RTS stream started");
                    solver.resolve(conference);
                }).error(error -> {
                    Logger.e("Fail to start media negotiation: " + error.getMessage());
                    // A failed start is both posted as an ERROR status and returned as a
                    // rejection, so callers and bus subscribers each see it.
                    eventBus.post(new RtsStatusUpdatedEvent(RtsStatus.ERROR, conference, error));
                    solver.reject(error);
                });
            });
        }

        return new Promise<>((PromiseSolver<Conference>) solver -> {
            Logger.i("RTS stream not started yet");
            eventBus.post(new RtsStatusUpdatedEvent(RtsStatus.STOPPED, conference));
            solver.resolve(conference);
        });
    }

    /**
     * Stores the local participant in the conference as INACTIVE with the current participant
     * type. It then posts ParticipantAdded if the participant was absent before the update, or
     * ParticipantUpdated otherwise. Nothing happens when the session participant or the conference
     * information is missing.
     */
    private void updateLocalParticipant() {
        ConferenceInformation information = conferenceService.getCurrentConferenceInformation();
        Participant local = sessionService.getParticipant();
        if (null != local && null != information) {
            boolean userExist = true;

            Conference conference = information.getConference();
            // Presence is checked before updateParticipant, so the choice of event reflects the
            // conference as it was before this call.
            if (null == conference.findParticipantById(local.getId())) {
                userExist = false;
            }

            local.updateStatus(ConferenceParticipantStatus.INACTIVE);
            conference.updateParticipant(local);

            ConferenceParticipantType type = information.getConferenceParticipantType();
            conference.updateLocalParticipantType(type);

            if (userExist) {
                eventBus.post(new ParticipantUpdatedEvent(conference, local));
            } else {
                eventBus.post(new ParticipantAddedEvent(conference, local));
            }
        }
    }

    @NonNull
    private Participant createRtsMixerParticipant(@NonNull final String peerId) {
        ParticipantInfo info = new ParticipantInfo(RTS_MIXER_NAME, RTS_MIXER_EXTERNAL_ID, null);
        Participant participant = participantFactory.createParticipant(peerId, info);
        participant.setParticipantType(ParticipantType.MIXER_MIX);
        participant.updateStatus(ConferenceParticipantStatus.ON_AIR);
        return participant;
    }


    @NonNull
    private Promise<Boolean> startRts(@NonNull final RtsInfo rtsInfo) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            switch (currentState) {
                case JOINING:
                case LEAVING:
                    Logger.d("RTS stream already starting or started");
                    solver.resolve(false);
                    return;

                case JOINED:
                    if (!currentRtsInfo.equals(rtsInfo)) {
                        Logger.i("Restarting RTS due to change in RtsInfo data");
                        // Moving to JOINING keeps stopRts willing to act, since it only stops from
                        // JOINING or JOINED. The restart's stop then runs clean() before its new
                        // start, and other startRts calls meanwhile resolve false.
                        currentState = RtsState.JOINING;
                        restartRts(rtsInfo);
                        solver.resolve(true);
                    } else {
                        Logger.d("RTS stream already starting or started");
                        solver.resolve(false);
                    }
                    return;
                case INACTIVE:
                    if (rtsInfo.getSubscribeToken() == null
                            || rtsInfo.getStreamName() == null
                            || rtsInfo.getStreamAccountId() == null) {
                        solver.resolve(false);
                        return;
                    }
                    break;
            }

            Logger.i("Starting RTS stream " + rtsInfo.getStreamName() + " in conference " + conferenceService.getConferenceId());
            // State and info are set before the first asynchronous call, so overlapping starts
            // already see JOINING.
            shouldRestartRts = false;
            currentState = RtsState.JOINING;
            currentRtsInfo = rtsInfo;

            sdkEnvironmentHolder.rtsHttp.subscribe(rtsInfo.getSubscribeToken(), rtsInfo.getStreamName(), rtsInfo.getStreamAccountId())
                    .then(subscribeResult -> {
                        // A response without a websocket URL rejects the chain; the error handler
                        // below then stops and cleans.
                        if (subscribeResult == null || subscribeResult.getWsUrl() == null) {
                            return Promise.reject(new RtsSubscribeException("Missing subscribe response"));
                        }
                        Logger.d("RTS subscribed");
                        rtsWebSocket = new RtsWebSocket(sdkEnvironmentHolder.calvofenEnvironmentHolder, sdkEnvironmentHolder.rtsHttp);
                        // A missing ICE server list throws a NullPointerException here instead of
                        // continuing with no servers.
                        rtsIceServers = Objects.requireNonNull(subscribeResult.getIceServers());
                        // The open-socket waiter is built on the event bus before connect is
                        // called. The next step receives the waiter's promise, not connect's
                        // return value.
                        Promise<Boolean> socketOpened = (new WaitForRtsSocket(eventBus)).init().await();
                        if (rtsWebSocket.connect(subscribeResult.getWsUrl())) {
                            return socketOpened;
                        } else {
                            return Promise.reject(new RtsSubscribeException("Fail to connect websocket"));
                        }
                    })
                    .then(socketResult -> {
                        // Both a null result and false count as a failed websocket open.
                        if (socketResult == null || !socketResult) {
                            return Promise.reject(new RtsSubscribeException("Websocket connection error"));
                        } else {
                            Logger.d("RTS websocket opened");
                            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
                            // Converts each subscribed ICE server into a WebRTC IceServer, using
                            // empty strings when the username or credential is absent.
                            for (RtsSubscribeResponseIceServer rtsIceServer : rtsIceServers) {
                                iceServers.add(PeerConnection.IceServer.builder(rtsIceServer.getUrls())
                                        .setUsername(Opt.of(rtsIceServer.getUsername()).or(""))
                                        .setPassword(Opt.of(rtsIceServer.getCredential()).or(""))
                                        .createIceServer());
                            }

                            // Holds the session participant id, or an empty string when there is
                            // none. The same key is used again for setRemoteAnswer below.
                            String conferenceId = Opt.of(sessionService).then(SessionService::getParticipantId).or("");

                            MediaSDK media = mediaDeviceService.getMedia();
                            if (null == media)
                                return Promise.reject(new MediaEngineException("media is null"));

                            return media
                                    .createOfferAndSetLocalDescription(conferenceId, new PeerConnection.RTCConfiguration(iceServers),
                                            PeerConnectionState.DEFAULT);
                        }
                    }).then(sdpMessageResult -> {
                if (sdpMessageResult == null) {
                    return Promise.reject(new MediaEngineException("Empty SDP message"));
                } else {
                    Logger.d("RTS Offer created");
                    // The view command carries the stream name and the local offer SDP. It turns
                    // VAD off and requests only LAYERS events.
                    RtsViewCommand viewCommand = new RtsViewCommand();
                    viewCommand.setVad(false);
                    viewCommand.setStreamId(rtsInfo.getStreamName());
                    viewCommand.setSdp(sdpMessageResult.getDescription().sdp);
                    viewCommand.setEvents(Collections.singletonList(RtsEvents.LAYERS));

                    if (rtsWebSocket != null) {
                        return rtsWebSocket.send(viewCommand, RtsViewResponse.class);
                    } else {
                        return Promise.reject(new RtsSubscribeException("Websocket is null"));
                    }
                }

            }).then(viewResponse -> {
                Logger.d("RTS View command send");
                // A missing response or missing SDP is a transaction error, kept apart from
                // subscribe and media errors.
                if (viewResponse == null) {
                    return Promise.reject(new RtsTransactionException("Missing View command response"));
                }

                if (viewResponse.getSdp() == null) {
                    return Promise.reject(new RtsTransactionException("Missing SDP"));
                }

                String conferenceId = Opt.of(sessionService).then(SessionService::getParticipantId).or("");
                MediaSDK media = mediaDeviceService.getMedia();
                if (null == media)
                    return Promise.reject(new MediaEngineException("media is null"));

                return media.setRemoteAnswer(conferenceId, viewResponse.getSdp());
            }).then(answerResult -> {
                // Only an explicit TRUE marks the session JOINED and posts IN_PROGRESS. Null or
                // false throws, which sends the chain to the error handler.
                if (Boolean.TRUE.equals(answerResult)) {
                    Logger.d("RTS remote description set");
                    currentState = RtsState.JOINED;
                    eventBus.post(new RtsStatusUpdatedEvent(RtsStatus.IN_PROGRESS, Opt.of(conferenceService.getConference()).orNull()));
                    solver.resolve(true);
                } else {
                    throw new MediaEngineException("Fail to set remote answer");
                }
            }).error(error -> {
                // Any step's failure runs stopRts. The caller then gets the original error if
                // stopping succeeds, or the stop error if stopping fails too.
                Logger.e("Could not start RTS stream: " + error.getMessage());
                stopRts()
                        .then((ThenVoid<Boolean>) result -> solver.reject(error))
                        .error(solver::reject);
            });
        });
    }

    @NonNull
    private Promise<Boolean> startRtsEnqueue(@NonNull final RtsInfo rtsInfo) {
        Promise<Boolean> startRts = startRts(rtsInfo);
        return startStopQueue.enqueue(solver -> solver.resolve(startRts));
    }


    @NonNull
    private Promise<Boolean> stopRts() {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            switch (currentState) {
                case JOINING:
                case JOINED:
                    break;
                default:
                    Logger.d("RTS stream already stopping or stopped");
                    solver.resolve(true);
                    return;
            }

            currentState = RtsState.LEAVING;
            Logger.i("Stopping RTS stream in conference " + conferenceService.getConferenceId());

            MediaSDK media = mediaDeviceService.getMedia();
            // Without a media engine there is nothing to close, so the session is cleaned and the
            // stop is rejected.
            if (null == media) {
                clean();
                solver.reject(new MediaEngineException("media is null"));
                return;
            }

            {
                Conference conference = conferenceService.getConference();
                if (null != conference) {
                    // The mixer is found by its external id, skipping any copy already marked
                    // LEFT, so the listener is told about a mixer that is still present.
                    Participant participant = Map.find(conference.getParticipants(), part -> RTS_MIXER_EXTERNAL_ID.equals(Opt.of(part.getInfo()).then(ParticipantInfo::getExternalId).orNull())
                            && !ConferenceParticipantStatus.LEFT.equals(Opt.of(part.getStatus()).orNull()));

                    if (null != participant) {
                        mediaStreamListener.onParticipantLeft(participant);
                        // Reports the mixer with the audio flag false, the opposite of the flag
                        // onStreamAdded passes for a stream with audio.
                        mediaStreamListener.onParticipantUpdated(participant, false);
                        Logger.d("RTS participant " + participant.getId() + " state updated -> LEFT");
                    }
                }
            }

            media.closeConnection()
                    .then(result -> {
                        Logger.d("RTS peer connection CLOSED");
                        // The listener is shut down before clean(), while the session fields still
                        // hold their values.
                        mediaStreamListener.onShutdown();
                        clean();

                        Logger.i("RTS stream stopped");
                        eventBus.post(new RtsStatusUpdatedEvent(RtsStatus.STOPPED, Opt.of(conferenceService.getConference()).orNull()));
                        solver.resolve(true);
                    })
                    .error(error -> {
                        Logger.e("Could not stop RTS stream: " + error.getMessage());
                        clean();
                        solver.reject(error);
                    });
        });
    }

    @NonNull
    private Promise<Boolean> stopRtsEnqueue() {
        // Same pattern as startRtsEnqueue: stopRts is created first and the queue entry resolves
        // with its promise.
        Promise<Boolean> stopRts = stopRts();
        return startStopQueue.enqueue(solver -> solver.resolve(stopRts));
    }

    @NonNull
    private Promise<Boolean> restartRtsEnqueue(@NonNull final RtsInfo rtsInfo) {
        Promise<Boolean> restartRts = new Promise<>((PromiseSolver<Boolean>) solver -> {
            stopRtsEnqueue()
                    .then((ThenPromise<Boolean, Boolean>) result -> startRtsEnqueue(rtsInfo))
                    .then((ThenVoid<Boolean>) result -> Logger.i("RTS stream restarted"))
                    .error(exception -> {
                        eventBus.post(new RtsStatusUpdatedEvent(RtsStatus.ERROR, Opt.of(conferenceService.getConference()).orNull(), exception));
                    });
            solver.resolve(true);
        });
        return startStopQueue.enqueue(solver -> solver.resolve(restartRts));
    }

    private void restartRts(@Nullable final RtsInfo rtsInfo) {
        // With null, the info is taken now from currentRtsInfo, before the stop inside the restart
        // calls clean() and replaces it with an empty RtsInfo.
        RtsInfo info = rtsInfo != null ? rtsInfo : currentRtsInfo;
        restartRtsEnqueue(info)
                .then((ThenVoid<Boolean>) result -> Logger.i("RTS stream restart scheduled " + result))
                .error(exception -> {
                    Logger.e("Fail to restart RTS stream");
                    Conference conference = Opt.of(conferenceService.getConference()).orNull();
                    eventBus.post(new RtsStatusUpdatedEvent(RtsStatus.ERROR, conference, exception));
                });
    }

    /**
     * Closes and drops the websocket and returns every session field to its starting value. After
     * this, startRts accepts a fresh start again.
     */
    private void clean() {
        if (rtsWebSocket != null) {
            rtsWebSocket.close();
            rtsWebSocket = null;
        }
        rtsIceServers = Collections.emptyList();
        simulcastLayers = Collections.emptyList();
        peerConnectionState = PeerConnection.PeerConnectionState.CLOSED;
        currentState = RtsState.INACTIVE;
        currentRtsInfo = new RtsInfo();
    }

    /**
     * True only when a conference id and conference information exist, the conference is JOINED,
     * and the RTS session itself is JOINED.
     */
    private boolean isRtsJoined() {
        String conferenceId = conferenceService.getConferenceId();
        ConferenceInformation info = conferenceService.getCurrentConferenceInformation();
        return null != conferenceId && null != info
                && ConferenceStatus.JOINED.equals(info.getConferenceState())
                && currentState == RtsState.JOINED;
    }


    /* ---------- RTS events ---------- */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull SocketStateChangeRtsEvent event) {
        if (WebSocketState.CLOSED.equals(event.getState())) {
            shouldRestartRts = true;
        } else if (WebSocketState.CONNECTED.equals(event.getState())) {
            if (shouldRestartRts && isRtsJoined()) {
                shouldRestartRts = false;
                Logger.i("Rts socket reconnected while RTS is active - restarting");
                restartRts(null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull SocketErrorRtsEvent event) {
        // An error restarts at once only when its code is not -1 and RTS is joined. In every other
        // case it sets the flag for the next reconnect.
        if (event.getCode() != -1 && isRtsJoined()) {
            Logger.i("Receive SocketErrorRtsEvent while RTS is active - restarting");
            restartRts(null);
        } else {
            shouldRestartRts = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull RtsStatusUpdated event) {
        Logger.i("Receive RTS status update : " + event.getStatus());
        Conference conference = Opt.of(conferenceService.getConference()).orNull();
        if (conference != null && ConferenceStatus.JOINED.equals(Opt.of(this.conferenceService.getCurrentConferenceInformation()).then(ConferenceInformation::getConferenceState).orNull())) {
            if (event.getStatus() == RtsStatus.IN_PROGRESS) {
                RtsInfo rtsInfo = new RtsInfo();
                rtsInfo.setStreamName(event.getStreamName());
                rtsInfo.setStreamAccountId(event.getStreamAccountId());
                rtsInfo.setSubscribeToken(event.getSubscribeToken());
                rtsInfo.setStatus(event.getStatus());
                updateLocalParticipant();

                startRtsEnqueue(rtsInfo)
                        .then((PromiseExec<Boolean, Object>) (result, solver) -> Logger.i("RTS stream started"))
                        .error(exception -> {
                            Logger.e("Fail to start RTS stream");
                            eventBus.post(new RtsStatusUpdatedEvent(RtsStatus.ERROR, conference, exception));
                        });
            } else {
                stopRtsEnqueue()
                        .error(error -> Logger.e("Fail to stop RTS stream: " + error.getMessage()));
                if (event.getStatus() == RtsStatus.ERROR) {
                    eventBus.post(new RtsStatusUpdatedEvent(RtsStatus.ERROR, conference, new Exception("RTS stopped. Error from backend")));
                }
            }
        } else {
            Logger.e("RtsStatusUpdated received but conference is not JOINED");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull RtsLayersEvent event) {
        // Replaces the list with the layers the stream currently announces, so a quality can be
        // selected only while its layer is listed.
        simulcastLayers = event.getActiveLayers();
    }

    @NonNull
    @Override
    public Promise<Boolean> selectSimulcastLayer(@NonNull final List<ParticipantQuality> qualities) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            if (currentState != RtsState.JOINED) {
                solver.reject(new IllegalStateException("RTS stream not active"));
                return;
            }

            // An empty list is rejected the same way as a list of two or more.
            if (qualities.size() != 1) {
                solver.reject(new RtsSimulcastSelectException("Too many participants - RTS simulcast layer can be selected only for MIXER_MIX participant"));
                return;
            }

            // A missing id becomes an empty string, which matches no participant. A missing
            // quality defaults to HD.
            String mixerMixId = Opt.of(qualities.get(0)).then(participantQuality -> participantQuality.id).or("");
            Quality requestedQuality = Opt.of(qualities.get(0)).then(participantQuality -> participantQuality.quality).or(Quality.HD);

            boolean validMixId = false;
            // The loop stops at the first participant that meets every condition, so validMixId
            // reflects that match and not the last participant in the list.
            for (Participant participant : this.conferenceService.getParticipants()) {
                // the use of isLocallyActive filter prevent issue with local mute & stuff while having
                // still the MIXER participant
                validMixId = participant.isLocallyActive() &&
                        mixerMixId.equals(participant.getId()) &&
                        !participant.getId().equals(sessionService.getParticipantId()) &&
                        ParticipantType.MIXER_MIX.equals(participant.participantType());

                if (validMixId) break;
            }

            if (validMixId) {
                Logger.i("Selecting RTS simulcast " + requestedQuality + " quality for participant " + mixerMixId);

                String encodingId = simulcastQualityToEncodingId(requestedQuality);
                RtsLayersDataLayer selectedLayer = null;
                for (RtsLayersDataLayer activeLayer : simulcastLayers) {
                    if (encodingId.equals(activeLayer.getEncodingId())) {
                        selectedLayer = activeLayer;
                        break;
                    }
                }
                // For example, requesting SD ("l") while only "h" and "m" are announced rejects
                // without sending any command.
                if (selectedLayer == null) {
                    solver.reject(new RtsSimulcastSelectException("Invalid simulcast layer - requested layer is missing"));
                    return;
                }

                RtsSelectCommand selectCommand = new RtsSelectCommand();
                selectCommand.setLayer(new RtsSelectDataLayer(encodingId));

                if (rtsWebSocket != null) {

                    rtsWebSocket.send(selectCommand, Class.class)
                            .then(selectResponse -> {
                                // A null response counts as acknowledgement; any returned payload
                                // is treated as unexpected and rejected.
                                if (selectResponse == null) {
                                    solver.resolve(true);
                                } else {
                                    solver.reject(new RtsSimulcastSelectException("Unexpected select command response"));
                                }
                            })
                            .error(solver::reject);
                } else {
                    solver.reject(new RtsSimulcastSelectException("Websocket is null"));
                }

            } else {
                solver.reject(new RtsSimulcastSelectException("Invalid participant - RTS simulcast layer can be selected only for MIXER_MIX participant"));
            }
        });
    }
}
