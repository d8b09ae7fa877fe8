package com.calvofen.sdk.services;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.client.DvcClientDump;
import com.calvofen.android.media.errors.CreateAnswerError;
import com.calvofen.android.media.errors.CreatePeerConnectionError;
import com.calvofen.android.media.errors.DvcError;
import com.calvofen.android.media.errors.IceCandidateError;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.errors.MediaStreamError;
import com.calvofen.android.media.errors.RemoteDescriptionError;
import com.calvofen.android.media.errors.SpatialArgumentException;
import com.calvofen.android.media.errors.SpatialAudioException;
import com.calvofen.android.media.spatialisation.PolarPosition;
import com.calvofen.android.media.spatialisation.SpatialDirection;
import com.calvofen.android.media.spatialisation.SpatialPosition;
import com.calvofen.android.media.spatialisation.SpatialScale;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.promise.Promise;
import com.calvofen.promise.PromiseQueue;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.authent.token.AccessToken;
import com.calvofen.sdk.events.error.PermissionRefusedEvent;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.promises.NotInDolbyVoiceConferenceException;
import com.calvofen.sdk.events.restapi.ConferenceStatusResult;
import com.calvofen.sdk.events.sdk.ConferenceHistoryResult;
import com.calvofen.sdk.events.sdk.ConferenceParticipantQualityUpdatedEvent;
import com.calvofen.sdk.events.sdk.ConferenceParticipantsInvitedResult;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.sdk.IncomingCallEvent;
import com.calvofen.sdk.events.sdk.PermissionsUpdatedEvent;
import com.calvofen.sdk.events.sdk.StopScreenShareAnswerEvent;
import com.calvofen.sdk.events.sdk.WebSocketExpandedStateChangeEvent;
import com.calvofen.sdk.events.success.ConferenceUpdated;
import com.calvofen.sdk.events.success.SubscribedConferenceUpdatedEvent;
import com.calvofen.sdk.events.v2.ParticipantUpdatedEvent;
import com.calvofen.sdk.events.v2.StreamAddedEvent;
import com.calvofen.sdk.events.v2.StreamRemovedEvent;
import com.calvofen.sdk.events.v2.StreamUpdatedEvent;
import com.calvofen.sdk.events.v3.MicrophoneStateEvent;
import com.calvofen.sdk.events.websocket.RenegociationEndedEvent;
import com.calvofen.sdk.exceptions.CalvofenSDKNotInitializedException;
import com.calvofen.sdk.exceptions.WebSocketError;
import com.calvofen.sdk.json.ConferenceDestroyedPush;
import com.calvofen.sdk.json.ConferenceEnded;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.json.InvitationReceivedEvent;
import com.calvofen.sdk.json.JoinParameters;
import com.calvofen.sdk.json.OwnConferenceCreated;
import com.calvofen.sdk.json.OwnConferenceParticipantSwitch;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.ParticipantInvited;
import com.calvofen.sdk.json.ParticipantKicked;
import com.calvofen.sdk.json.QualityUpdated;
import com.calvofen.sdk.json.RecordingStatusUpdatedEvent;
import com.calvofen.sdk.json.UpdateTokenEvent;
import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.media.stream.FakeMediaStreamWrapper;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.DemoOptions;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.models.ParticipantPermissions;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v1.ConferenceType;
import com.calvofen.sdk.models.v1.ConferenceUser;
import com.calvofen.sdk.models.v1.CreateConferenceResult;
import com.calvofen.sdk.models.v1.JoinConferenceResponse;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;
import com.calvofen.sdk.models.v1.RecordingStatus;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.network.endpoints.IRestApiMedia;
import com.calvofen.sdk.network.endpoints.IRestApiOutConference;
import com.calvofen.sdk.network.endpoints.IRestApiSimulcast;
import com.calvofen.sdk.network.endpoints.IRestApiSpatialisation;
import com.calvofen.sdk.push.center.invitation.InvitationBundle;
import com.calvofen.sdk.push.center.management.PushConferenceDestroyed;
import com.calvofen.sdk.push.center.subscription.event.InvitationReceivedNotificationEvent;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.builders.ConferenceListenOptions;
import com.calvofen.sdk.services.builders.VideoForwardingOptions;
import com.calvofen.sdk.services.conference.AudioLevelAggregator;
import com.calvofen.sdk.services.conference.AudioProcessing;
import com.calvofen.sdk.services.conference.ConferenceConfigurations;
import com.calvofen.sdk.services.conference.ConferenceEvents;
import com.calvofen.sdk.services.conference.ConferenceWarnVideoIssue;
import com.calvofen.sdk.services.conference.MediaNegotiator;
import com.calvofen.sdk.services.conference.MediaNegotiatorFactory;
import com.calvofen.sdk.services.conference.MultiStreamOption;
import com.calvofen.sdk.services.conference.SpatialAudioProvider;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;
import com.calvofen.sdk.services.conference.information.VideoForwarding;
import com.calvofen.sdk.services.conference.promises.CreateConferencePromiseable;
import com.calvofen.sdk.services.conference.promises.GetConferenceHistoryPromiseable;
import com.calvofen.sdk.services.conference.promises.GetConferenceStatus;
import com.calvofen.sdk.services.conference.promises.GetConferenceStatusPromiseable;
import com.calvofen.sdk.services.conference.promises.InvitePromise;
import com.calvofen.sdk.services.conference.promises.JoinPromise;
import com.calvofen.sdk.services.conference.promises.KickPromise;
import com.calvofen.sdk.services.conference.promises.RejoinPromise;
import com.calvofen.sdk.services.conference.promises.LeavePromise;
import com.calvofen.sdk.services.conference.promises.ReplayPromise;
import com.calvofen.sdk.services.conference.promises.ReportMediaEngineExceptionPromise;
import com.calvofen.sdk.services.conference.promises.SimulcastPromiseable;
import com.calvofen.sdk.services.conference.promises.SubscribeConferenceEventPromiseable;
import com.calvofen.sdk.services.conference.promises.SubscribeForCallStartPromiseable;
import com.calvofen.sdk.services.conference.promises.UnsubscribeConferenceEventPromiseable;
import com.calvofen.sdk.services.conference.promises.UnsubscribeForCallStartPromiseable;
import com.calvofen.sdk.services.conference.promises.UpdatePermissionsPromise;
import com.calvofen.sdk.services.conference.promises.VideoForwardingPromiseable;
import com.calvofen.sdk.services.conference.spatialisation.SpatialAudioStyle;
import com.calvofen.sdk.services.conference.spatialisation.common.SpatialAudioInterface;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.services.media.MicrophoneState;
import com.calvofen.sdk.services.simulcast.ParticipantQuality;
import com.calvofen.sdk.services.telemetry.TelemetryAnswer;
import com.calvofen.sdk.utils.AndroidManifest;
import com.calvofen.sdk.utils.ConferenceUtils;
import com.calvofen.sdk.utils.DeprecatedSince;
import com.calvofen.sdk.utils.Files;
import com.calvofen.sdk.utils.Filter;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.sdk.utils.ParticipantUtils;
import com.calvofen.sdk.utils.StringUtils;
import com.calvofen.sdk.utils.Validate;
import com.calvofen.stats.LocalStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.webrtc.PeerConnection;
import org.webrtc.voiceengine.WebRtcAudioUtils;

import retrofit2.Call;

/**
 * Owns the in-conference flag and sets the current conference id of the information holder. It
 * turns websocket pushes into conference events; the media of each joined conference, with its
 * participant and stream events, is negotiated by a MediaNegotiator. Joins and leaves go through
 * one promise queue, so they settle in the order they were asked for.
 */
public class ConferenceService extends AbstractCalvofenService {

    public static boolean STREAM_LISTENER_LOG = false;

    /**
     * Levels strictly above 0.05 count as speaking in currentParticipantSpeaker and isSpeaking; a
     * level of exactly 0.05 does not, and the audio level aggregator decides instead.
     */
    public final static double AUDIO_LEVEL_TRESHOLD = 0.05D;

    /**
     * Tagged with the simple class name, so log lines read "ConferenceService".
     */
    private static final CalvofenLogger Logger = new CalvofenLogger(ConferenceService.class.getSimpleName());
    /**
     * Session, audio, device and telemetry services are resolved once in the constructor and kept
     * for the life of this service.
     */
    private final SessionService sessionService;
    private final AudioService audioService;
    private final MediaDeviceService mediaDeviceService;
    private final TelemetryService telemetryService;
    /**
     * Built in the constructor with an interactor that answers isLocal, isTransmittingAudio and
     * isReceivingAudio from the session id and the current negotiator's stream wrapper.
     */
    private final ParticipantFactory participantFactory;
    /**
     * Handles the conference websocket events; it is registered on the event bus at the end of the
     * constructor and receives this service and the participant factory.
     */
    private final ConferenceEvents conferenceEvents;
    /**
     * Supplies audio levels and active speaker lists per conference; it is registered on the event
     * bus in the constructor and is consulted whenever the level threshold alone does not name a
     * speaker.
     */
    private final AudioLevelAggregator audioLevelAggregator;
    /**
     * Builds spatialAudioInterface in initMedia when spatial audio was requested and an engine was
     * created.
     */
    private final SpatialAudioProvider spatialAudioProvider;

    /**
     * Taken from the environment at construction; some posts go through it and others through
     * getEventBus().
     */
    private EventBus mEventBus;

    /**
     * Set true when a join starts and again when it resumes, false when a join fails and in
     * closeMedia. isLive is a separate check that looks at the current conference information
     * instead.
     */
    private boolean mInConference = false;

    /**
     * Only taken and released through joinLock() and joinUnlock(), which print and swallow any
     * exception.
     */
    private ReentrantLock joinLock = new ReentrantLock();

    /**
     * Public settings object read here for automaticTelecomModePrefix, isDefaultVideo and
     * TelecomWaitingForParticipantTimeout.
     */
    public final ConferenceConfigurations ConferenceConfigurations = new ConferenceConfigurations();

    /**
     * Application context from the environment; getContext returns it and the DVC file helpers use
     * its cache directory.
     */
    private Context mContext;

    /**
     * Runnable to stop the conference when we have a telecom conference
     * which is not connected
     */
    @Nullable
    private TimeoutRunnable timeoutRunnable = null;

    /**
     * Negotiates the media of the current conference: created for each join, shut down by
     * closeMedia.
     */
    @Nullable
    private MediaNegotiator mediaNegotiator = null;

    /**
     * Options of the last join that was accepted, used again by rejoin.
     */
    @Nullable
    private ConferenceJoinOptions joinOptions = null;

    /**
     * True from the start of rejoin until its promise settles either way; while set, a second
     * rejoin call returns false.
     */
    private boolean rejoining = false;

    /**
     * Asks for a rejoin while the peer connection is down. Started on JOINED, canceled by
     * closeMedia.
     */
    @Nullable
    private RejoinRunnable rejoinRunnable = null;

    /**
     * Created in initMedia only when spatial audio was asked for and an engine came back; released
     * and set to null first thing in closeMedia. getSpatialAudioInterface is the only path callers
     * use to reach it.
     */
    @Nullable
    private SpatialAudioInterface spatialAudioInterface;

    /**
     * The promise queue used to manage the join / leave chaining
     */
    @NonNull
    private PromiseQueue leaveJoinQueue;


    /**
     * Removes every stream of the participant in the given conference, current or not. A
     * StreamRemovedEvent is posted for each stream that existed, except for fake participants.
     */
    public void removeStreamsForParticipantWhateverConference(@NonNull Conference conference, @NonNull Participant participant) {
        // The first stream of each type is read before it is removed, so the StreamRemovedEvent
        // can still carry it.
        for (MediaStreamType mediaStreamType : MediaStreamType.values()) {
            MediaStream mediaStream = participant.streamsHandler().getFirst(mediaStreamType);
            participant.streamsHandler().remove(mediaStreamType);

            // Fake participants lose their streams silently; for the others no event is posted for
            // a type that had no stream.
            if (null != mediaStream && !ConferenceUtils.isFakeParticipant(participant)) {
                mEventBus.post(new StreamRemovedEvent(conference, participant, mediaStream));
            }
        }
    }

    /**
     * Fields are filled before any event bus registration, so a handler delivered right after
     * registering finds the services, the factory and the queue already set.
     */
    public ConferenceService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);
        spatialAudioProvider = instance.spatialAudioProvider;
        mEventBus = instance.getEventBus();
        mContext = instance.getApplicationContext();

        //Join/Leave only
        leaveJoinQueue = new PromiseQueue();

        audioLevelAggregator = new AudioLevelAggregator();

        // These lookups must come before the participant factory is used, because its interactor
        // reads sessionService each time it is asked.
        sessionService = getSDKService(SessionService.class);
        mediaDeviceService = getSDKService(MediaDeviceService.class);
        audioService = getSDKService(AudioService.class);
        telemetryService = getSDKService(TelemetryService.class);


        // The prefix comes from the application manifest metadata; the null default leaves
        // has_automatic_prefix false in the join, so no conference switches to telecom mode on its
        // own.
        ConferenceConfigurations.automaticTelecomModePrefix = AndroidManifest.readMetadata(
                mContext,
                "calvofen_automatic_telecom_conference_alias_prefix",
                null);

        //create our own interactor for the participant factory
        participantFactory = new ParticipantFactory(new ParticipantFactory.InteractorImpl() {
            // A participant is local when its id equals the session participant id, ignoring case;
            // with no session id the answer is false.
            @Override
            public boolean isLocal(@NonNull Participant participant) {
                return Opt.of(sessionService.getParticipantId()).then(value -> value.equalsIgnoreCase(participant.getId())).or(false);
            }

            @Override
            public boolean isTransmittingAudio(@NonNull Participant participant) {
                // The stream wrapper of the current negotiator is read each time this is called.
                // Without a conference nobody transmits or receives.
                return Opt.of(getMediaStreamListener()).then(listener -> listener.isTransmitting(participant)).or(false);
            }

            // Same lookup as isTransmittingAudio, but asks the stream wrapper whether the
            // participant is receiving.
            @Override
            public boolean isReceivingAudio(@NonNull Participant participant) {
                return Opt.of(getMediaStreamListener()).then(listener -> listener.isReceiving(participant)).or(false);
            }
        });

        //manage conference specific websocket events
        conferenceEvents = new ConferenceEvents(this, participantFactory, instance.getEventBus());

        registerEventBus();
        //manage conference specific websocket events
        getEventBus().register(conferenceEvents);
        // The aggregator and the video issue watcher register last, after conferenceEvents, on the
        // same bus.
        audioLevelAggregator.register(getEventBus());
        ConferenceWarnVideoIssue.instance.register();
    }

    /**
     * mute
     *
     * @param toMute true to switch to mute, false to unmute
     * @return true if we did try to unmute or if we can mute anytime, false in case of an error. <br>
     * Check for permission in case of an error for unmuting
     */
    public boolean mute(boolean toMute) {
        // Without a media engine nothing is muted or unmuted and the call still returns true.
        MediaEngine mediaEngine = Opt.of(mediaDeviceService).then(MediaDeviceService::getMedia).orNull();
        Conference conference = getConference();

        if (null != mediaEngine) {
            try {
                // Unmuting only acts when the engine reports muted; asking to unmute an unmuted
                // engine falls through both branches, posts no event and returns true.
                if (!toMute && mediaEngine.isMuted()) {
                    //check the permissions before unmuting
                    if (Validate.hasMicrophonePermissions(context)) {
                        mediaEngine.unMute();
                        postMicrophoneState(MicrophoneState.UNMUTED, conference);
                    } else {
                        getEventBus().post(new PermissionRefusedEvent(PermissionRefusedEvent.Permission.MICROPHONE));
                        return false;
                    }
                } else if (toMute) {
                    mediaEngine.mute();
                    postMicrophoneState(MicrophoneState.MUTED, conference);
                }

                return true;
            } catch (MediaEngineException exception) {
                // Only the media error types listed in isReportableMediaException are sent to the
                // server; the call reports false either way.
                tryReportMediaException(exception);

                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Mute the participant in the sdk using its participant ID
     *
     * @param participant
     * @param toMute
     * @return false if you are in dolby voice conference
     */
    public boolean mute(@NonNull Participant participant, boolean toMute) {
        // A null participant gives the id "", which is then compared with the session id like any
        // other.
        String participantId = Opt.of(participant).then(Participant::getId).or("");
        // The local participant is routed to the microphone mute above, so permission checks and
        // microphone events apply to it too.
        if (participantId.equals(sessionService.getParticipantId()))
            return mute(toMute);


        ConferenceInformation information = getCurrentConference();

        MediaEngine mediaEngine = Opt.of(mediaDeviceService)
                .then(MediaDeviceService::getMedia)
                .orNull();

        // In a conference flagged isDolbyVoice a remote participant is never muted locally and
        // false is returned, even when no engine exists.
        if (null != information && information.getConference().isDolbyVoice()) {
            return false;
        }

        // With no engine the request is dropped but true is still returned.
        if (null != mediaEngine) {
            if (toMute) mediaEngine.mute(participantId);
            else mediaEngine.unMute(participantId);
        }

        return true;
    }

    /**
     * Checks whether the local microphone is muted
     *
     * @return true if the microphone is muted or if there is no media
     */
    public boolean isMuted() {
        // No engine counts as muted, so this reads true before any conference starts.
        return Opt.of(mediaDeviceService.getMedia()).then(MediaEngine::isMuted).or(true);
    }

    @DeprecatedSince("3.6")
    @Deprecated
    public boolean isMuted(@NonNull Participant participant) {
        // A null participant or id is passed on as "", which is then checked against the session
        // id like any other id.
        return isMuted(Opt.of(participant).then(Participant::getId).or(""));
    }

    /**
     * Checks whether the given participant is muted
     *
     * @param participantId the participant id
     * @return true if the participant is muted or if there is no media
     */
    private boolean isMuted(@NonNull String participantId) {
        // The local id is answered from the microphone state; remote ids ask the engine per
        // participant, and with no engine every remote participant reads as muted.
        if (participantId.equals(sessionService.getParticipantId()))
            return isMuted();

        return Opt.of(mediaDeviceService.getMedia())
                .then(mediaEngine -> mediaEngine.isMuted(participantId))
                .or(true);
    }

    /**
     * Mute the output of the sdk.
     *
     * @param setAsMuted set as muted if true
     */
    public boolean muteOutput(boolean setAsMuted) {
        // The engine's own return value is passed through; with no engine the answer is true.
        MediaEngine mediaEngine = Opt.of(mediaDeviceService).then(MediaDeviceService::getMedia).orNull();

        if (null != mediaEngine) {
            return mediaEngine.muteOutput(setAsMuted);
        }

        return true;
    }

    @DeprecatedSince("3.7")
    @Deprecated
    public boolean setAudioProcessing(@NonNull AudioProcessing audioProcessing) {
        // ENVIRONMENT turns the engine's transparent mode on and any other value turns it off;
        // without an engine false is returned.
        MediaEngine mediaEngine = Opt.of(mediaDeviceService).then(MediaDeviceService::getMedia).orNull();
        if (null == mediaEngine) return false;

        try {
            mediaEngine.setTransparentMode(AudioProcessing.ENVIRONMENT.equals(audioProcessing));
            return true;
        } catch (Exception exception) {
            // Exceptions are reported only when they are one of the listed media error types, and
            // false is returned.
            tryReportMediaException(exception);
            return false;
        }
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioProcessing getAudioProcessing() {
        // With no engine, transparent mode reads as off, so the answer is VOICE.
        boolean transparentMode = Opt.of(mediaDeviceService.getMedia()).then(MediaEngine::isTransparentMode).or(false);
        return transparentMode ? AudioProcessing.ENVIRONMENT : AudioProcessing.VOICE;
    }

    /**
     * Checks whether the output is muted
     *
     * @return true if the output is muted or if there is no media
     */
    public boolean isOutputMuted() {
        // No engine counts as output muted.
        return Opt.of(mediaDeviceService.getMedia()).then(MediaEngine::isOutputMuted).or(true);
    }

    /**
     * Returns the current speaker participant id
     */
    @Nullable
    public String currentSpeaker() {
        // Null when no speaker is found or the speaker has no id.
        Participant current = currentParticipantSpeaker();
        return null == current ? null : current.getId();
    }

    /**
     * Retrieves the current spoken participant
     */
    @Nullable
    public Participant currentParticipantSpeaker() {
        // Needs both an engine and a current conference, or returns null.
        MediaEngine mediaEngine = mediaDeviceService.getMedia();
        Conference conference = getConference();
        if (null != mediaEngine && conference != null) {

            List<Participant> remoteParticipants = conference.getParticipants();
            // An empty participant list returns null before the level scan and before the
            // aggregator fallback.
            if (remoteParticipants.size() == 0)
                return null;

            // maxLevel starts at 0 and only a strictly higher level replaces the pick, so on equal
            // levels the earlier participant in the list stays chosen.
            double maxLevel = 0d;
            Participant participant = null;

            for (Participant remoteParticipant : remoteParticipants) {
                // Only locally active, non-mixer participants with an id other than the session id
                // are scored by level.
                boolean selected = remoteParticipant.isLocallyActive()
                        && null != remoteParticipant.getId()
                        && !remoteParticipant.getId().equals(sessionService.getParticipantId())
                        && !ParticipantUtils.isMixer(remoteParticipant);

                if (selected) {
                    double level = audioLevel(remoteParticipant);
                    // Example: levels 0.04, 0.30 and 0.20 give the 0.30 participant, because 0.04
                    // fails the 0.05 threshold and 0.20 does not beat 0.30.
                    if (level > AUDIO_LEVEL_TRESHOLD && level > maxLevel) {
                        maxLevel = level;
                        participant = remoteParticipant;
                    }
                }
            }
            // When nobody is loud enough, the first participant in conference order whose id is in
            // the aggregator's active speakers list is returned; this fallback does not apply the
            // local or mixer filter of the scan above.
            if (null == participant) {
                List<String> activeSpeakers = audioLevelAggregator.activeSpeakers(conference);
                List<Participant> filtered = Filter.filter(remoteParticipants, participant1 -> activeSpeakers.contains(participant1.getId()));

                if (!filtered.isEmpty()) {
                    participant = filtered.get(0);
                }
            }

            return participant;
        } else {
            return null;
        }
    }

    /**
     * Returns true if the participant given is currently speaking
     *
     * @param participant
     * @return
     */
    @DeprecatedSince("3.6")
    @Deprecated
    public boolean isParticipantSpeaking(@NonNull Participant participant) {
        // Same answer as isSpeaking.
        return isSpeaking(participant);
    }

    /**
     * Returns true if the participant given is currently speaking
     *
     * @param participant
     * @return
     */
    public boolean isSpeaking(@NonNull Participant participant) {
        // Without an engine or a current conference nobody speaks and false is returned.
        MediaEngine mediaEngine = mediaDeviceService.getMedia();
        Conference conference = getConference();

        if (null != mediaEngine && conference != null) {
            double emittingLevel = audioLevel(participant);
            // At or below the threshold, the aggregator decides.
            if (emittingLevel > AUDIO_LEVEL_TRESHOLD) {
                return true;
            }

            // If emitting level is too low to be detected, check participant activity with audioLevelAggregator
            return audioLevelAggregator.isActiveSpeaker(conference, participant);
        }
        return false;
    }

    @NonNull
    private String currentParticipantOrEmpty() {
        return Opt.of(sessionService).then(SessionService::getParticipantId).or("");
    }

    /**
     * Returns the corresponding participant object using the participant id
     *
     * @param participantId the participant id to load
     * @return null or the participant
     */
    @Nullable
    public Participant findParticipantById(@NonNull String participantId) {
        // Null when there is no current conference or the id is not in it.
        return Opt.of(getConference())
                .then(c -> c.findParticipantById(participantId))
                .orNull();
    }

    /**
     * Returns the in-memory conference ID;
     *
     * @return
     */
    @Nullable
    public String getConferenceId() {
        // The holder's current id can be set while no join is running, for example by
        // setCurrentConferenceIfNotInPreviousConference or OwnConferenceCreated.
        return getConferenceInformationHolder().getCurrentConferenceId();
    }

    @DeprecatedSince("3.6")
    @Deprecated
    public boolean muteParticipant(@NonNull String userId, boolean isMuted) {
        return false;
    }

    /**
     * Returns true if the local video is started
     *
     * @return true when the local video is started
     */
    private boolean isVideoOn() {
        ConferenceInformation information = getCurrentConference();

        return null != information && information.isOwnVideoStarted();
    }

    @NonNull
    public LocalConferenceType getConferenceType() {
        // NONE when there is no current conference.
        return Opt.of(getCurrentConference())
                .then(ConferenceInformation::getConferenceType)
                .or(LocalConferenceType.NONE);
    }

    @Nullable
    public Conference getConference() {
        // Null exactly when the holder has no current conference information.
        ConferenceInformation information = getCurrentConference();
        if (null == information) return null;
        return information.getConference();
    }

    public boolean isInConference() {
        // Reads only the flag; isLive instead checks that current conference information exists,
        // and the two can differ, for example during the HTTP join request.
        return this.mInConference;
    }

    void setIsInConference(boolean value) {
        // Package visible so that the conference promise classes can change the flag.
        this.mInConference = value;
    }

    /**
     * @return full list of active speakers ID
     */
    public List<String> activeSpeakers() {
        // Empty list without a current conference; otherwise the aggregator's list for that
        // conference.
        ConferenceInformation information = getCurrentConference();
        if (null == information) return Collections.emptyList();

        return audioLevelAggregator.activeSpeakers(information.getConference());
    }

    /**
     * audioLevel
     *
     * @param participant_id the participant to retrieve the audio level of
     * @return the audio level of the participant
     */
    @DeprecatedSince("3.6")
    @Deprecated
    public double audioLevel(@Nullable String participant_id) {
        // Algorithm: a null id gives 0, a muted remote participant gives 0, the local participant
        // gives 0 unless the audio state is STARTED, and otherwise the aggregator level is clamped
        // into [0, 1].
        Validate.runningOnUiThread();

        if (null == participant_id) return 0d;

        // An id is remote whenever it differs from the session id, so when the session has no id
        // every participant counts as remote.
        boolean is_remote = !participant_id.equals(sessionService.getParticipantId());

        // With no engine isMuted reports true, so every remote level reads 0 outside a conference.
        if (is_remote && isMuted(participant_id))
            return 0d;

        if (!is_remote) {
            // The local level depends on the audio state rather than the mute flag; with no
            // current conference the state defaults to STOPPED and the level is 0.
            MediaState mediaState = Opt.of(getCurrentConference())
                    .then(ConferenceInformation::getAudioState)
                    .or(MediaState.STOPPED);

            if (!MediaState.STARTED.equals(mediaState)) {
                return 0d;
            }
        }

        double result = audioLevelAggregator.audioLevel(getConference(), participant_id);
        // Worked clamp: NaN gives 0, 1.7 gives 1, -0.2 gives 0, 0.4 stays 0.4.
        if (Double.isNaN(result)) {
            return 0d;
        }

        if (result > 1d) {
            return 1d;
        }

        if (result <= 0d) {
            return 0d;
        }
        return result;
    }

    /**
     * Get the audio level of a given participant
     *
     * @param participant
     * @return 0d to 1d; 0d being a muted participant
     */
    @DeprecatedSince("3.6")
    @Deprecated
    public double getLevel(@Nullable Participant participant) {
        // Same as audioLevel(Participant).
        return audioLevel(participant);
    }

    /**
     * Get the audio level of a given participant
     *
     * @param participant
     * @return 0d to 1d; 0d being a muted participant
     */
    public double audioLevel(@Nullable Participant participant) {
        // A participant without an id reads level 0.
        if (null == participant || participant.getId() == null) return 0d;

        return audioLevel(participant.getId());
    }

    /**
     * HashMap<DvcAlarm, DvcSeverity>
     * contains all current dvc alarms and their severity values.
     * empty if no alarm is set
     */
    @NonNull
    HashMap<DvcAlarm, DvcSeverity> getAlarmsStatus() {
        // Without an engine a new empty map is returned, so callers can iterate without a null
        // check.
        return Opt.of(mediaDeviceService.getMedia())
                .then(mediaEngine -> mediaEngine.getAlarmsStatus())
                .or(new HashMap<>());
    }

    public boolean isLive() {
        // True whenever the holder has current conference information, whether or not the
        // in-conference flag is set.
        return null != ConferenceService.this.getConference();
    }

    /**
     * cancel the timeout for the current conference
     *
     * @return
     */
    @NonNull
    public ConferenceService cancelTimeout() {
        // Returns this so calls can be chained; the runnable field is kept, so isTimeoutTriggered
        // still reads its state after the cancel.
        removeTimeoutCallbacks();
        return this;
    }

    /**
     * True once the telecom waiting timeout has fired
     */
    public boolean isTimeoutTriggered() {
        // False when no telecom timeout was ever scheduled.
        return null != timeoutRunnable && timeoutRunnable.isTriggered();
    }

    /**
     * The stream wrapper of the current conference's negotiator, null outside a conference
     */
    @Nullable
    public FakeMediaStreamWrapper getMediaStreamListener() {
        // Null outside a conference because closeMedia clears the negotiator; the participant
        // factory interactor reads it on every call.
        return Opt.of(mediaNegotiator).then(MediaNegotiator::getMediaStreamListener).orNull();
    }

    /**
     * The last peer connection state the current negotiator reported, null outside a conference
     */
    @Nullable
    public PeerConnection.PeerConnectionState getPeerConnectionState() {
        // Null when no negotiator exists, or when the negotiator returns null.
        return Opt.of(mediaNegotiator).then(MediaNegotiator::getPeerConnectionState).orNull();
    }

    public boolean isRejoining() {
        return rejoining;
    }

    /**
     * Leaves and joins the current conference again with the options of its last join.
     *
     * @return false when no rejoin was started: one is running, or the current conference was not
     * joined through join
     */
    public boolean rejoin() {
        // Rejoin needs no rejoin already running, current conference information, stored join
        // options, and the stored options must name the current conference. Example: options
        // stored for "A" while the current conference is "B" return false.
        ConferenceInformation information = getCurrentConferenceInformation();
        ConferenceJoinOptions options = joinOptions;
        if (rejoining || null == information || null == options
                || !information.getConference().getId().equals(options.getConferenceId())) {
            return false;
        }

        // The flag is set before the promise is built, so a second call made while it runs is
        // refused, and both outcomes of the promise clear it.
        rejoining = true;
        // The rejoin reuses the options of the last successful join and the current conference
        // information read above.
        new RejoinPromise(this, mediaDeviceService,
                getWebService(IRestApiConferenceAccess.class, this),
                information, getEventBus(), options)
                .createPromise()
                .then((ThenVoid<Boolean>) result -> rejoining = false)
                .error(error -> {
                    rejoining = false;
                    Logger.e("rejoin: failed", error);
                });
        return true;
    }

    @DeprecatedSince("3.6")
    @Deprecated
    @NonNull
    public Promise<Boolean> decline(@NonNull String conferenceId) {
        // Delegates to NotificationService.decline with the same id.
        return getSDKService(NotificationService.class).decline(conferenceId);
    }

    void onParticipantCanceledScreenShare() {
        // Stops the engine's screen capturer when an engine exists and clears the screen share
        // flag of the current conference; no event is posted here.
        MediaEngine mediaEngine = mediaDeviceService.getMedia();
        if (null != mediaEngine) {
            mediaEngine.stopScreenCapturer();
        }

        ConferenceInformation information = getCurrentConference();
        if (null != information) {
            information.setScreenShareOn(false);
        }
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> startVideo() {
        // This and the deprecated video and audio start or stop methods below only delegate to the
        // local or remote handles of VideoService and AudioService.
        return getSDKService(VideoService.class).getLocal().start();
    }


    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> stopVideo() {
        return getSDKService(VideoService.class).getLocal().stop();
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> startVideo(boolean frontFacing) {
        return getSDKService(VideoService.class).getLocal().start(frontFacing);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> startVideo(@NonNull Participant participant) {
        return getSDKService(VideoService.class).getRemote().start(participant);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> stopVideo(@NonNull Participant participant) {
        return getSDKService(VideoService.class).getRemote().stop(participant);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> startAudio() {
        return getSDKService(AudioService.class).getLocal().start();
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> startAudio(@NonNull Participant participant) {
        return getSDKService(AudioService.class).getRemote().start(participant);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> stopAudio() {
        return getSDKService(AudioService.class).getLocal().stop();
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> stopAudio(@NonNull Participant participant) {
        return getSDKService(AudioService.class).getRemote().stop(participant);
    }

    @NonNull
    Promise<Boolean> createMediaAnswer(@NonNull String participantId,
                                       @Nullable OfferDescription offerDescription,
                                       List<OfferCandidate> offerCandidates,
                                       @Nullable String state) {
        // The current negotiator answers. Without one there is no conference media to answer for.
        MediaNegotiator negotiator = mediaNegotiator;
        if (null == negotiator) return Promise.reject(new NotInConferenceException());

        return negotiator.createMediaAnswer(participantId, offerDescription, offerCandidates, state);
    }

    @DeprecatedSince("3.6")
    @Deprecated
    @NonNull
    public Promise<Conference> create(@Nullable String conferenceAlias) {
        // Builds create options holding only the alias and forwards them.
        return create(new ConferenceCreateOptions.Builder()
                .setConferenceAlias(conferenceAlias)
                .build());
    }

    @DeprecatedSince("3.6")
    @Deprecated
    @NonNull
    public Promise<Conference> create(@Nullable String conferenceAlias, @Nullable MetadataHolder metadataHolder, @Nullable ParamsHolder paramsHolder) {
        return create(new ConferenceCreateOptions.Builder()
                .setConferenceAlias(conferenceAlias)
                .setMetadataHolder(metadataHolder)
                .setParamsHolder(paramsHolder)
                .build());
    }

    /**
     * Create a new conference
     *
     * @param conferenceCreateOptions The parameters to create a conference.
     * @return A promise with a Conference
     */
    @NonNull
    public Promise<Conference> create(@NonNull ConferenceCreateOptions conferenceCreateOptions) {
        // The current conference information, which may be null, is passed in along with the
        // alias, metadata and params read from the options.
        return new CreateConferencePromiseable(
                this,
                mediaDeviceService,
                sessionService,
                getWebService(IRestApiConferenceAccess.class),
                getCurrentConference(),
                getEventBus(),
                conferenceCreateOptions.getConferenceAlias(),
                conferenceCreateOptions.getMetadataHolder(),
                conferenceCreateOptions.getParamsHolder()
        ).createConferencePromise();
    }

    @DeprecatedSince("3.6")
    @Deprecated
    @NonNull
    public Promise<Conference> listen(@NonNull String conferenceId, boolean spatialAudio) {
        // A listen is a join whose participant type is LISTENER.
        return join(new ConferenceJoinOptions.Builder(conferenceId)
                .setConferenceParticipantType(ConferenceParticipantType.LISTENER)
                .setSpatialAudio(spatialAudio)
                .build());
    }

    @NonNull
    public Promise<Conference> listen(@NonNull Conference conference) {
        // Only the participant type is set here; every other join option keeps its builder
        // default.
        return join(new ConferenceJoinOptions.Builder(conference)
                .setConferenceParticipantType(ConferenceParticipantType.LISTENER)
                .build());
    }

    @NonNull
    public Promise<Conference> listen(@NonNull ConferenceListenOptions conferenceListenOptions) {
        // Strategy and spatial audio are always copied; the maximum and the access token are
        // copied only when not null, and the participant type is forced to LISTENER after them.
        ConferenceJoinOptions.Builder builder = new ConferenceJoinOptions.Builder(conferenceListenOptions.getConference());
        builder = builder.setVideoForwardingStrategy(conferenceListenOptions.getVideoForwardingStrategy());
        if (conferenceListenOptions.getMaxVideoForwarding() != null) {
            builder = builder.setMaxVideoForwarding(conferenceListenOptions.getMaxVideoForwarding());
        }
        if (null != conferenceListenOptions.getAccessToken()) {
            builder = builder.setConferenceAccessToken(conferenceListenOptions.getAccessToken());
        }
        builder = builder.setSpatialAudio(conferenceListenOptions.isSpatialAudio());

        ConferenceJoinOptions conferenceJoinOptions = builder
                .setConferenceParticipantType(ConferenceParticipantType.LISTENER)
                .build();
        return join(conferenceJoinOptions);
    }

    @DeprecatedSince("3.6")
    @Deprecated
    @NonNull
    public Promise<Conference> broadcast(@NonNull String conferenceId) {
        // A broadcast is a join with participant type BROADCASTER.
        return join(new ConferenceJoinOptions.Builder(conferenceId)
                .setConferenceParticipantType(ConferenceParticipantType.BROADCASTER)
                .build());
    }

    @NonNull
    public Promise<Conference> broadcast(@NonNull Conference conference) {
        return join(new ConferenceJoinOptions.Builder(conference)
                .setConferenceParticipantType(ConferenceParticipantType.BROADCASTER)
                .build());
    }

    @DeprecatedSince("3.6")
    @Deprecated
    @NonNull
    public Promise<Conference> join(@NonNull String conferenceId) {
        // Plain join with participant type NORMAL.
        return join(new ConferenceJoinOptions.Builder(conferenceId)
                .setConferenceParticipantType(ConferenceParticipantType.NORMAL)
                .build());
    }

    @DeprecatedSince("3.6")
    @Deprecated
    @NonNull
    public Promise<Conference> join(@NonNull Conference conference) {
        return join(new ConferenceJoinOptions.Builder(conference)
                .setConferenceParticipantType(ConferenceParticipantType.NORMAL)
                .build());
    }


    /**
     * Join a conference. It configures audio and video recording
     *
     * @return A promise with a Conference
     */
    @NonNull
    public Promise<Conference> join(@NonNull ConferenceJoinOptions conferenceJoinOptions) {
        // A missing conference id falls back to "", and the information for that id is fetched
        // from the holder like any other.
        String conferenceId = Opt.of(conferenceJoinOptions)
                .then(ConferenceJoinOptions::getConferenceId)
                .or("");

        // The join promise is built here, outside the queue; the queue entry below only resolves
        // with its result, which keeps join and leave settling in call order.
        JoinPromise promisableJoin = new JoinPromise(this, sessionService, mediaDeviceService,
                getWebService(IRestApiConferenceAccess.class, this),
                getConferenceInformation(conferenceId),
                getEventBus(),
                conferenceId,
                conferenceJoinOptions
        );

        Promise<Conference> result = promisableJoin.createPromise()
                .then((ThenPromise<Conference, Conference>) joined -> {
                    // The options are stored only after a successful join, so a failed join keeps
                    // the earlier options and rejoin keeps comparing against them.
                    joinOptions = conferenceJoinOptions;
                    return Promise.resolve(joined);
                });
        // The queued job resolves with the whole join chain, so the next queued join or leave
        // waits for it.
        return leaveJoinQueue.enqueue(solver -> {
            solver.resolve(result);
        });
    }

    /**
     * Connect to a demonstration conference
     *
     * @return A promise with a conference
     */
    public Promise<Conference> demo() {
        // Uses default demo options, which means no spatial audio.
        return demo(null);
    }

    /**
     * Connect to a demonstration conference
     *
     * @param demoOptions The parameters of the demonstration conference.
     * @return A promise with a conference
     */
    public Promise<Conference> demo(@Nullable DemoOptions demoOptions) {
        // Flow: ask the server for a demo conference, store its id, alias, owner token and flags,
        // then join it as a NORMAL participant using the owner token.
        return new Promise<>(solver -> {
            IRestApiConferenceAccess restConferenceAccess = getWebService(IRestApiConferenceAccess.class);
            // Without the web service the promise rejects with the SDK not-initialized exception
            // and no request is made.
            if (null == restConferenceAccess) {
                Promise.reject(solver, new CalvofenSDKNotInitializedException());
                return;
            }

            Call<CreateConferenceResult> call = restConferenceAccess.demo();
            HttpHelper.promise(call, ServerErrorOrigin.UNDEFINED)
                    .then((ThenPromise<HttpHelper.HttpAnswer<CreateConferenceResult>, Conference>) answer -> {
                        CreateConferenceResult result = answer.object;

                        // A missing answer or conference id stops the demo with an
                        // IllegalStateException instead of joining.
                        if (null == result || null == result.conferenceId)
                            throw new IllegalStateException("Could not get demo conference");

                        ConferenceInformation conferenceInformation = createOrSetConferenceWithParams(result);

                        ConferenceJoinOptions conferenceJoinOptions = new ConferenceJoinOptions.Builder(conferenceInformation.getConference())
                                .setConferenceAccessToken(result.ownerToken)
                                .setSpatialAudio(Opt.of(demoOptions).then(DemoOptions::isSpatialAudio).or(false))
                                .setConferenceParticipantType(ConferenceParticipantType.NORMAL)
                                .build();

                        // The demo join goes through join, so it queues behind any pending join or
                        // leave.
                        return join(conferenceJoinOptions);
                    })
                    .then((ThenVoid<Conference>) solver::resolve)
                    .error(error -> Promise.reject(solver, Opt.of(error).or(new IllegalStateException())));

        });
    }

    /**
     * Kick a participant from an ongoing conference.
     *
     * @param participant A participant to kick out.
     * @return A promise with the result of the kick.
     */
    @NonNull
    public Promise<Boolean> kick(@NonNull Participant participant) {
        // Both checks run against the current conference only, so kicking needs a joined
        // conference that lists the participant.
        return new Promise<>(solver -> {
            Conference conference = getConference();
            if (null == conference) {
                solver.reject(new IllegalStateException("You're not in a conference"));
                return;
            }
            if (null == conference.findParticipantById(participant.getId())) {
                solver.reject(new IllegalStateException("Participant is not in the conference"));
                return;
            }
            // The kick is sent for the current conference's id, and the promise resolves with the
            // kick promise's result.
            KickPromise promise = new KickPromise(this, mediaDeviceService,
                    getWebService(IRestApiConferenceAccess.class), getCurrentConference(),
                    getEventBus(), conference.getId(), participant);
            solver.resolve(promise.createPromise());
        });
    }

    /**
     * Invite external participants into an ongoing conference.
     *
     * @param conferenceId       The conference id.
     * @param participantOptions The external participants to invite in the conference.
     * @return A promise with Void in return
     */
    @DeprecatedSince("3.6")
    @NonNull
    @Deprecated
    public Promise<Void> invite(final String conferenceId,
                                final List<ParticipantInfo> participantOptions
    ) {
        // Each ParticipantInfo is wrapped in a ParticipantInvited and the work goes through
        // inviteWithPermissions.
        return inviteWithPermissions(conferenceId,
                Map.map(participantOptions, value -> new ParticipantInvited(value)));
    }


    /**
     * @param participantsInvited The parameters for external participants to invite in a conference.
     * @return A promise with Void in return
     */
    @DeprecatedSince("3.6")
    @Deprecated
    @NonNull
    public Promise<Void> inviteWithPermissions(final String conferenceId,
                                               final List<ParticipantInvited> participantsInvited) {
        // Invited people already present in the conference get their name and avatar refreshed
        // locally before the invite request is sent.
        return new Promise<>(solver -> {

            // Update the name and avatar of the invited participants already in the conference
            List<Participant> participants = getParticipants();
            try {
                if (participantsInvited != null) {
                    for (ParticipantInvited entry : participantsInvited) {
                        ParticipantInfo info = entry.getParticipant();
                        String externalId = Opt.of(info).then(ParticipantInfo::getExternalId).orNull();
                        // Entries without info or with a null or empty external id are skipped.
                        if (null == info || null == externalId || "".equals(externalId)) {
                            continue;
                        }

                        // Matching ignores case: an invited external id "ext-7" updates a
                        // participant whose external id is "EXT-7".
                        Participant participant = Map.find(participants, value -> {
                            String nestedExternalId = Opt.of(value).then(Participant::getInfo).then(ParticipantInfo::getExternalId).orNull();
                            return null != nestedExternalId && nestedExternalId.equalsIgnoreCase(externalId);
                        });

                        if (null == participant) {
                            continue;
                        }

                        participant.updateIfNeeded(
                                info.getName(),
                                info.getAvatarUrl()
                        );
                    }
                }
            } catch (Exception e) {
                // A failure while updating local participants is only printed, so the invite
                // request below still goes out.
                e.printStackTrace();
            }

            // The list is passed on as given, including null.
            InvitePromise inviteParticipant = new InvitePromise(this, mediaDeviceService,
                    getWebService(IRestApiConferenceAccess.class), getCurrentConference(),
                    getEventBus(), conferenceId, participantsInvited);
            solver.resolve(inviteParticipant.createPromise());
        });
    }

    /**
     * updatePermissions
     *
     * @param participantsPermissions the participants with the new permissions
     * @return
     */
    @NonNull
    public Promise<Boolean> updatePermissions(@NonNull List<ParticipantPermissions> participantsPermissions) {
        return new Promise<>(solver -> {
            // The request applies to the current conference information, which may be null when
            // not in a conference.
            UpdatePermissionsPromise promise = new UpdatePermissionsPromise(
                    this,
                    mediaDeviceService,
                    getWebService(IRestApiConferenceAccess.class),
                    getCurrentConference(),
                    getEventBus(),
                    participantsPermissions);
            Promise<Boolean> result = promise.createPromise();
            solver.resolve(result);
        });
    }

    @DeprecatedSince("3.6")
    @Deprecated
    @NonNull
    public Promise<Conference> replay(@NonNull String conferenceId, long offset) {
        // getConference(String) returns the stored conference or a new default one, so an unknown
        // id still starts a replay.
        return replay(getConference(conferenceId), offset);
    }

    /**
     * Replay the audio and video streams of a recorded conference.
     *
     * @param conference The conference to replay.
     * @param offset     The initial offset in milliseconds compare to the date of conference starting date.
     * @return A promise with a replayed conference.
     */
    @NonNull
    public Promise<Conference> replay(@NonNull Conference conference, long offset) {
        // Unlike the other requests, the web service here is asked with the replayed conference's
        // information, and the offset is in milliseconds from the conference start.
        ReplayPromise promisableReplay = new ReplayPromise(this,
                mediaDeviceService,
                getWebService(IRestApiConferenceAccess.class, getConferenceInformation(conference.getId())),
                getConferenceInformation(conference.getId()),
                getEventBus(), conference.getId(), offset);

        return promisableReplay.createPromise();
    }

    /**
     * Return the Conference stats.
     *
     * @return A map list which includes Conference stats
     */
    @NonNull
    public java.util.Map<String, JSONArray> localStats() {
        // Stats are keyed by user id, so a later entry for the same user replaces an earlier one;
        // a null stats list gives an empty map.
        LocalStatsService service = getSDKService(LocalStatsService.class);
        HashMap<String, JSONArray> map = new HashMap<>();

        List<LocalStats> stats = Opt.of(service.getLocalStats()).or(new ArrayList<>());
        for (LocalStats stat : stats) {
            map.put(stat.getUserId(), stat.toJson());
        }

        return map;
    }

    /**
     * Get conference status information
     *
     * @return The current status of the conference
     */
    @NonNull
    public Promise<ConferenceStatusResult> getConferenceStatus(String conferenceId) {
        // Status is asked for any conference id, joined or not, and the participant factory is
        // passed in.
        GetConferenceStatusPromiseable promisable = new GetConferenceStatusPromiseable(this,
                mediaDeviceService,
                getWebService(IRestApiOutConference.class),
                getConferenceInformation(conferenceId),
                getEventBus(),
                getParticipantFactory());
        return promisable.createPromise();
    }

    /**
     * Retrieves the history of the current conference.
     *
     * @param conferenceId The parameters is the conference ID.
     * @return A promise with the conference history.
     */
    public Promise<ConferenceHistoryResult> conferenceHistory(final String conferenceId) {
        // History is read for the given id through the out-of-conference endpoints.
        GetConferenceHistoryPromiseable promisable = new GetConferenceHistoryPromiseable(this,
                mediaDeviceService,
                getWebService(IRestApiOutConference.class),
                getConferenceInformation(conferenceId),
                getEventBus());

        return promisable.createPromise();
    }

    @DeprecatedSince("3.6")
    @Deprecated
    public Promise<Boolean> subscribe(@NonNull String conferenceAlias) {
        // Subscribes by alias rather than by id.
        SubscribeConferenceEventPromiseable promisable = new SubscribeConferenceEventPromiseable(this,
                mediaDeviceService,
                getWebService(IRestApiOutConference.class),
                conferenceAlias,
                getEventBus());

        return promisable.createPromise();
    }

    @DeprecatedSince("3.6")
    @Deprecated
    public Promise<Boolean> unSubscribe(@NonNull String conferenceAlias) {
        // Mirror of subscribe, also by alias.
        UnsubscribeConferenceEventPromiseable promisable = new UnsubscribeConferenceEventPromiseable(this,
                mediaDeviceService,
                getWebService(IRestApiOutConference.class),
                conferenceAlias,
                getEventBus());

        return promisable.createPromise();
    }

    public Promise<Boolean> subscribeForCall(String conferenceId) {
        // Subscribes to the start of a call in the given conference using its stored or default
        // information.
        SubscribeForCallStartPromiseable subscribe = new SubscribeForCallStartPromiseable(this,
                mediaDeviceService,
                getWebService(IRestApiOutConference.class),
                getConferenceInformation(conferenceId),
                getEventBus());

        return subscribe.createPromise();
    }

    public Promise<Boolean> unSubscribeFromCall(String conferenceId) {
        // Mirror of subscribeForCall for the same conference information.
        UnsubscribeForCallStartPromiseable subscribe = new UnsubscribeForCallStartPromiseable(this,
                mediaDeviceService,
                getWebService(IRestApiOutConference.class),
                getConferenceInformation(conferenceId),
                getEventBus());

        return subscribe.createPromise();
    }

    // ============================================
    // Event bus methods
    // ============================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PushConferenceDestroyed event) {
        // The push is re-posted as a ConferenceDestroyedPush, which the handler further down turns
        // into closing the media with state DESTROYED.
        mEventBus.post(new ConferenceDestroyedPush(event.conferenceId));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull OwnConferenceParticipantSwitch switchEvent) {
        Logger.d("onEvent: OwnConferenceParticipantSwitch : type ? " + switchEvent.getType());

        // A switch leaves only while a current conference exists; the leave outcome is only
        // logged.
        if (isLive()) {
            leave()
                    .then((ThenVoid<Boolean>) result -> Logger.d("onCall: on leave for switch participant"))
                    .error(error -> Logger.d("onError: on leave for switch participant"));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull SubscribedConferenceUpdatedEvent event) {
        // The subscribed update is re-posted as a ConferenceUpdated built from its id, alias, live
        // flag, start time and participants.
        ConferenceUpdated new_event = new ConferenceUpdated(event.conferenceId,
                event.conferenceAlias,
                event.isLive,
                event.startTimestamp,
                event.asParticipants());

        getEventBus().post(new_event);
    }

    /**
     * Priority 999 makes this run before lower priority main-thread subscribers of the same event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 999)
    public void onRecordingStatusUpdated(RecordingStatusUpdatedEvent recordingStatusUpdateEvent) {
        // The status string must match a RecordingStatus constant name exactly, since valueOf
        // throws for any other value.
        updateRecordingStatus(RecordingStatus.valueOf(recordingStatusUpdateEvent.recordingStatus), recordingStatusUpdateEvent.participantId, recordingStatusUpdateEvent.timeStamp);
    }

    // ============================================
    // Shared methods
    // ============================================

    /**
     * Sets the given conference as the current one unless already in another conference
     *
     * @param information
     */
    void setCurrentConferenceIfNotInPreviousConference(@NonNull ConferenceInformation information) {
        // The given conference becomes current only when it has an id and either no conference is
        // running, no id is current, or the current id is the same.
        String id = information.getConference().getId();

        boolean conference_null = (null == id);
        boolean in_conference = isInConference();
        String current_id = getConferenceId();
        boolean current_null = null == current_id;
        // When the current id is null the check stops there, so equals is never called on null.
        // Example: in conference "A" and given "B", the current id stays "A".
        boolean same_conference = current_null || current_id.equals(id);

        if (!conference_null && (!in_conference || same_conference))
            getConferenceInformationHolder().setCurrentConferenceId(id);
    }

    @NonNull
    Promise<Conference> joinConferenceInternalPackage(@NonNull ConferenceJoinOptions conferenceJoinOptions,
                                                      @NonNull ConferenceInformation conferenceInformation) {
        // Flow: check the SDP version and microphone permission, mark the conference JOINING and
        // current, create the negotiator, send the join, start the media, mark JOINED and let the
        // negotiator finish; any failure closes the media and rejects.
        return new Promise<>(solver -> {
            Conference conference = conferenceInformation.getConference();

            // Without the web service the join rejects before any state changes.
            IRestApiConferenceAccess restConferenceAccess = getWebService(IRestApiConferenceAccess.class, this);
            if (null == restConferenceAccess) {
                Promise.reject(solver, new CalvofenSDKNotInitializedException());
                return;
            }

            String sdp_version = null;

            // If the engine cannot give an SDP version, the flag is cleared, the conference marked
            // ERROR and the join rejected before any request is sent.
            try {
                sdp_version = mediaDeviceService.getSDPVersion();
            } catch (CalvofenSDKNotInitializedException | MediaEngineException e) {
                setIsInConference(false);

                conferenceInformation.setConferenceState(ConferenceStatus.ERROR);

                solver.reject(e);
                return;
            }

            boolean isListener = conferenceInformation.isListener();
            boolean isSpatialAudio = conferenceInformation.isSpatialAudio();

            // Listeners skip the microphone check; every other participant type needs the
            // permission or the join ends with ERROR.
            if (!isListener && !Validate.hasMicrophonePermissions(context)) {
                //if you are not a listener, the application MUST have the microphone permission before allowing to join the conference
                Logger.d("The app does not seem to have mic permission, disabling mic");
                getEventBus().post(new PermissionRefusedEvent(PermissionRefusedEvent.Permission.MICROPHONE));
                postMediaStreamError("No microphone permission granted");

                setIsInConference(false);
                conferenceInformation.setConferenceState(ConferenceStatus.ERROR);

                solver.reject(new MediaEngineException("Permission issue, please resolve"));
                return;
            }

            String conference_id = conference.getId();

            removeTimeoutCallbacks(); //removing timeout in case of re-launch

            Logger.d("joining " + conference_id);

            // From here getCurrentConference returns this conference, even though the server has
            // not answered yet.
            setIsInConference(true);
            getConferenceInformationHolder().setCurrentConferenceId(conference_id);

            conferenceInformation.setConferenceState(ConferenceStatus.JOINING);

            // The constraints are changed in place, first here and later by
            // checkAndUpdateConstraints, and those final values decide which media states become
            // STARTING.
            Constraints constraints = conferenceJoinOptions.getConstraints();

            // With isDefaultVideo set, a join that asked for no video is switched to video.
            if (!constraints.video && ConferenceConfigurations.isDefaultVideo) {
                Logger.d("joinConferenceInternalPackage: forcing video ! given video constraints were false but isDefaultVideo = on");
                constraints.video = true;
            }

            // Posts the conference state as it is at this point, before the join request is sent.
            ConferenceStatusUpdatedEvent previousStatusEvent = new ConferenceStatusUpdatedEvent(
                    conference,
                    conference.getState()
            );
            mEventBus.post(previousStatusEvent);

            // call the API
            JoinParameters parameters = new JoinParameters(
                    sdp_version,
                    conferenceInformation.isListener(),
                    conferenceJoinOptions.getVideoForwardingStrategy(),
                    conferenceJoinOptions.getMaxVideoForwarding(),
                    constraints,
                    conferenceJoinOptions.isSpatialAudio(),
                    MultiStreamOption.NONE,
                    conferenceJoinOptions.getListenType()
            );
            Call<JoinConferenceResponse> call = restConferenceAccess.join(conference_id, parameters);

            // The conference's negotiator has to exist before the request is sent: its stream
            // wrapper is given to the engine, and offers arriving over the websocket while the HTTP
            // join is in flight are kept until the own answer is sent. closeMedia shuts it down.
            if (null != mediaNegotiator) mediaNegotiator.shutdown();
            mediaNegotiator = new MediaNegotiatorFactory(getSdkEnvironmentHolder(), this, sessionService,
                    getWebService(IRestApiMedia.class), getEventBus(), mediaDeviceService, participantFactory)
                    .createMediaNegotiator(conferenceInformation);
            mediaNegotiator.disableAwaitingOfferCreated();
            HttpHelper.promise(call, ServerErrorOrigin.JOIN)
                    .then((ThenPromise<HttpHelper.HttpAnswer<JoinConferenceResponse>, JoinConferenceResponse>) value -> {
                        try {
                            // The server answer may carry its own id and alias; they are stored
                            // without a token, which leaves any access token already set
                            // unchanged.
                            JoinConferenceResponse resumeConference = value.object;

                            if (null == resumeConference)
                                throw new NullPointerException("Unable to join the conference");

                            createOrSetConferenceWithParams(resumeConference.getConferenceId(), resumeConference.getConferenceAlias(), null);

                            // The current information is read again because the id above may have
                            // moved the holder; if none is current the join fails with
                            // NotInConferenceException.
                            ConferenceInformation information = getCurrentConference();
                            if (null == information)
                                throw new NotInConferenceException();

                            information.getConference().setMetadata(resumeConference.getMetadata());
                            // Only the exact type "DEMO" changes the local type; any other value
                            // leaves it as it was.
                            if ("DEMO".equals(resumeConference.getConferenceType())) {
                                information.setConferenceType(LocalConferenceType.DEMO);
                            }

                            //We might have received a message regarding the replay state
                            String recordingStatusString = resumeConference.getRecordingStatus();
                            if (recordingStatusString != null) {
                                // A recording already running when joining is recorded on the
                                // conference here, since its push may have come before the join.
                                updateRecordingStatus(RecordingStatus.valueOf(recordingStatusString),
                                        resumeConference.getRecordingUser(),
                                        resumeConference.getStartRecordTimestamp());
                            }

                            // A listener is never treated as a voice-codec participant, even in a
                            // conference flagged isDolbyVoice, and the audio focus set-mode is
                            // enabled exactly when the flag is false.
                            boolean isDolbyVoice = conferenceInformation.getConference().isDolbyVoice() && !conferenceInformation.isListener();

                            getSDKService(AudioService.class).setAudioFocusSetModeEnabled(!isDolbyVoice);

                            // Audio focus and devices are prepared before constraints are checked
                            // against the conference permissions.
                            preInitMedia();
                            ConferenceUtils.checkAndUpdateConstraints(constraints,
                                    context, conferenceInformation.getConferencePermissions(), isListener);

                            // STARTING is posted only for the media kinds still asked for after
                            // the permission check.
                            if (constraints.audio)
                                getConferenceInformationHolder().setAudioState(conferenceInformation, MediaState.STARTING, getEventBus());
                            if (constraints.video)
                                getConferenceInformationHolder().setVideoState(conferenceInformation, MediaState.STARTING, getEventBus());


                            // The local participant is added when the conference does not list it
                            // yet, and then the participant type of this join is applied to it.
                            Participant local = getSDKService(SessionService.class).getParticipant();
                            if (null != local && null == conference.findParticipantById(local.getId())) {
                                conference.updateParticipant(local);
                                ConferenceParticipantType participantType = conferenceInformation.getConferenceParticipantType();
                                conference.updateLocalParticipantType(participantType);
                            }

                            // initMedia resolves true at once when an engine already exists, so a
                            // second join reuses it.
                            return new Promise<JoinConferenceResponse>(mediaSolver ->
                                    initMedia(constraints, isDolbyVoice, isSpatialAudio)
                                            .then((ThenVoid<Boolean>) isSuccess -> {
                                                // A false answer from initMedia becomes a
                                                // MediaEngineException; on success the microphone
                                                // event reflects the engine, and a missing engine
                                                // counts as muted.
                                                if (Boolean.FALSE.equals(isSuccess)) {
                                                    Promise.reject(mediaSolver,
                                                            new MediaEngineException("onCall: InitMedia failed... new state = left"));
                                                } else {
                                                    MediaEngine mediaEngine = mediaDeviceService.getMedia();

                                                    boolean unmuted = null != mediaEngine && !mediaEngine.isMuted();
                                                    postMicrophoneState(unmuted ? MicrophoneState.UNMUTED : MicrophoneState.MUTED, conferenceInformation.getConference());

                                                    mediaSolver.resolve(resumeConference);
                                                }
                                            })
                                            .error(error -> {
                                                // Only the states moved to STARTING above are reset
                                                // to STOPPED before the failure is passed on.
                                                if (constraints.audio) {
                                                    getConferenceInformationHolder().setAudioState(conferenceInformation, MediaState.STOPPED, getEventBus());
                                                }
                                                if (constraints.video) {
                                                    getConferenceInformationHolder().setVideoState(conferenceInformation, MediaState.STOPPED, getEventBus());
                                                }
                                                mediaSolver.reject(error);
                                            }));
                        } catch (Throwable throwable) {
                            // Anything thrown in this step, including the NullPointerException for
                            // an empty answer, becomes a rejected promise for the error handler
                            // below.
                            return Promise.reject(throwable);
                        }
                    })
                    .then((ThenPromise<JoinConferenceResponse, Conference>) result -> {
                        // The current information is checked again because it may have been
                        // cleared while the media started.
                        ConferenceInformation information = getCurrentConference();
                        try {
                            if (null == information || null == result) {
                                throw new NotInConferenceException();
                            }
                        } catch (Throwable throwable) {
                            return Promise.reject(throwable);
                        }

                        String prefix = ConferenceConfigurations.automaticTelecomModePrefix;
                        boolean has_automatic_prefix = !StringUtils.isEmpty(prefix);

                        Logger.d("onSuccess: trying to join conference, will an attempt to be telecom be made ? " + has_automatic_prefix);

                        // Example: with prefix "tel-", alias "tel-room" turns telecom mode on,
                        // while "room" or a null alias leaves it off.
                        if (has_automatic_prefix && !StringUtils.isEmpty(result.getConferenceAlias())
                                && result.getConferenceAlias().startsWith(prefix)) {
                            Logger.d("onSuccess: the conference is now in telecom mode");

                            information.setTelecomMode(true);
                        } else {
                            Logger.d("onSuccess: the prefix does not match - if the telecom mode is required, it must be done programmatically at this point");
                        }

                        information.setConferenceState(ConferenceStatus.JOINED);

                        // The RTS negotiator restarts its own stream, so only the other
                        // conferences get the rejoin watchdog.
                        if (null == rejoinRunnable && !information.isRtsListener()) {
                            // Only one watchdog exists at a time; an existing one is kept rather
                            // than replaced.
                            rejoinRunnable = new RejoinRunnable(this, handler);
                            rejoinRunnable.start();
                        }

                        // The negotiation result decides the join outcome.
                        return onConferenceResumedInternal(result);
                    })
                    .then((ThenVoid<Conference>) solver::resolve)
                    .error(exception -> {
                        // Every failure of the chain ends with the flag cleared, the conference
                        // marked ERROR and the media closed; if closing fails its error is
                        // rejected instead of the join error.
                        setIsInConference(false);

                        conferenceInformation.setConferenceState(ConferenceStatus.ERROR);

                        //leave without notifying the calvofen leave conference API
                        closeMedia()
                                .then((ThenVoid<Boolean>) result ->
                                        solver.reject(ConferenceUtils.handleConferenceError(exception))
                                )
                                .error(error -> solver.reject(error));
                    });
        });
    }

    @NonNull
    public Promise<Boolean> simulcast(@NonNull List<ParticipantQuality> requested) {
        // An RTS listener selects the layer on its RTS stream; the others ask the server.
        MediaNegotiator negotiator = mediaNegotiator;
        if (null != negotiator && Opt.of(getCurrentConference()).then(ConferenceInformation::isRtsListener).or(false)) {
            return negotiator.selectSimulcastLayer(requested);
        }

        // Every other case goes through the server, including an RTS listener that has no
        // negotiator.
        SimulcastPromiseable promisable = new SimulcastPromiseable(
                this,
                mediaDeviceService,
                getWebService(IRestApiSimulcast.class),
                getCurrentConference(),
                getEventBus(),
                requested);
        return promisable.createPromise();
    }

    @Nullable
    public Integer getMaxVideoForwarding() {
        // Null when not in a conference or when no maximum is set.
        return Opt.of(getCurrentConference())
                .then(ConferenceInformation::getVideoForwarding)
                .then(VideoForwarding::getMaxVideoForwarding)
                .orNull();
    }

    @Nullable
    public VideoForwardingStrategy getVideoForwardingStrategy() {
        // Null when not in a conference.
        return Opt.of(getCurrentConference())
                .then(ConferenceInformation::getVideoForwarding)
                .then(VideoForwarding::getVideoForwardingStrategy)
                .orNull();
    }

    /**
     * Reduce the number of video streams to be received
     *
     * @param max                 The maximum number of video streams to be received
     * @param participantsReceive A list of participants preferred to be received
     * @return true in case the request was announced properly, false otherwise
     */
    @DeprecatedSince("3.6")
    @Deprecated
    @NonNull
    public Promise<Boolean> videoForwarding(int max, @Nullable List<Participant> participantsReceive) {
        // Without a current conference the promise rejects before any request is built.
        VideoForwarding vfs = Opt.of(getCurrentConference())
                .then(ConferenceInformation::getVideoForwarding)
                .orNull();
        if (null == vfs)
            return Promise.reject(new NotInConferenceException());

        // Null entries in the list become null ids, and a null list sends null participants.
        List<String> participantsId = Opt.of(participantsReceive)
                .then(l -> Map.map(l, element -> Opt.of(element).then(Participant::getId).orNull()))
                .orNull();

        VideoForwardingOptions videoForwardingOptions = new VideoForwardingOptions.Builder()
                .setMaxVideoForwarding(max)
                .setParticipants(participantsId)
                .build();
        return videoForwarding(videoForwardingOptions);
    }

    /**
     * Reduce the number of video streams to be received
     *
     * @param videoForwardingOptions The parameters to set the maximum number of video streams to be received
     * @return true in case the request was announced properly, false otherwise
     */
    @NonNull
    public Promise<Boolean> videoForwarding(@NonNull VideoForwardingOptions videoForwardingOptions) {
        // The request is built for the current conference information, which may be null.
        VideoForwardingPromiseable promisable = new VideoForwardingPromiseable(this,
                mediaDeviceService,
                getWebService(IRestApiConferenceAccess.class),
                getCurrentConference(),
                getEventBus(),
                videoForwardingOptions);
        return promisable.createPromise();
    }

    /**
     * Check if a participant could be limited by the video forwarding.
     * @param participant
     * @return
     */
    public boolean isVideoPossiblyEnabled(@NonNull Participant participant) {
        // Delegates with the participant's id.
        return isVideoPossiblyEnabled(participant.getId());
    }

    /**
     * Check if a participant could be limited by the video forwarding.
     * @param participantId
     * @return
     */
    public boolean isVideoPossiblyEnabled(@Nullable String participantId) {
        // False when not in a conference or when the id is null; otherwise the video forwarding of
        // the current conference decides.
        ConferenceInformation conferenceInformation = getCurrentConference();
        if (null != conferenceInformation && null != participantId) {
            return conferenceInformation.getVideoForwarding().isVideoPossiblyEnabled(participantId);
        }
        return false;
    }

    @NonNull
    private Promise<Conference> onConferenceResumedInternal(@NonNull JoinConferenceResponse resumeConference) {
        // The server's id becomes the current id before the information is read back.
        getConferenceInformationHolder().setCurrentConferenceId(resumeConference.getConferenceId());

        //It might have been updated in the meantime
        ConferenceInformation information = getCurrentConference();
        if (null == information)
            return Promise.reject(new NotInConferenceException());

        Conference conference = information.getConference();

        conference.setMetadata(resumeConference.getMetadata());
        conference.setConferenceId(resumeConference.getConferenceId());
        // The alias is first set to the conference id and then replaced by the server alias when
        // one is given. Example: a null server alias leaves the alias equal to the id.
        conference.setConferenceAlias(resumeConference.getConferenceId());

        if (null != resumeConference.getConferenceAlias()) {
            conference.setConferenceAlias(resumeConference.getConferenceAlias());
        }

        // The flag is set again here, after the media has started.
        setIsInConference(true);

        ConferenceStatusUpdatedEvent conferenceStatusEvent = new ConferenceStatusUpdatedEvent(conference, conference.getState());
        mEventBus.post(conferenceStatusEvent);

        // The negotiator loads the server participants and answers the join's offer, then posts
        // the offers kept while joining.
        MediaNegotiator negotiator = mediaNegotiator;
        if (null == negotiator)
            return Promise.reject(new NotInConferenceException());

        // A MediaEngineException from the negotiation triggers a leave, and the join then rejects
        // with the original error whatever the leave outcome; other errors reject directly.
        return new Promise<Conference>(solver ->
                negotiator.startNegotiation(resumeConference, conference)
                        .then((ThenVoid<Conference>) solver::resolve)
                        .error(error -> {
                            if (error instanceof MediaEngineException) {
                                leave()
                                        .then((ThenVoid<Boolean>) result -> solver.reject(error))
                                        .error(ignored -> solver.reject(error));
                            } else {
                                solver.reject(error);
                            }
                        })
        );
    }

    /**
     * Returns in the callback the list of invited participants
     *
     * @param conferenceId
     * @return
     */
    @NonNull
    public Promise<ConferenceParticipantsInvitedResult> getInvitedParticipants(@NonNull String conferenceId) {
        // Invited participants are read through the out-of-conference status request for the given
        // conference.
        GetConferenceStatus promisable = new GetConferenceStatus(this,
                mediaDeviceService,
                getWebService(IRestApiOutConference.class),
                getConferenceInformation(conferenceId),
                getEventBus());
        return promisable.createPromise();
    }

    /**
     * Get all participants of the conference
     *
     * @return A list of all participants
     */
    @NonNull
    public List<Participant> getParticipants() {
        // Without a conference a new empty list is returned, so anything added to it is lost.
        return Opt.of(getConference())
                .then(Conference::getParticipants)
                .or(new CopyOnWriteArrayList<>());
    }

    /**
     * Leave a conference and release all local resources such stream and audio device.
     *
     * @return A promise with the conference left
     */
    @NonNull
    public Promise<Boolean> leave() {
        // The leave request is built from the current information first; when the conference is
        // flagged isDolbyVoice, debug is on and DVC upload is enabled, a client dump is taken
        // before the leave result is passed on.
        Promise<Boolean> resultingPromise = new Promise<>(solver -> {
            LeavePromise leavePromise = new LeavePromise(this,
                    mediaDeviceService,
                    getWebService(IRestApiConferenceAccess.class),
                    getCurrentConference(),
                    getEventBus());

            Promise<Boolean> leaveConferenceResult = leavePromise.createPromise();
            ConferenceInformation conferenceInformation = getCurrentConference();

            String conferenceId = Opt.of(conferenceInformation)
                    .then(ConferenceInformation::getConference)
                    .then(Conference::getId)
                    .orNull();

            // afterDvc links the caller to the leave result; it runs once, whether the dump step
            // is skipped, done or failed.
            Runnable afterDvc = () -> {
                leaveConferenceResult
                        .then((ThenVoid<Boolean>) solver::resolve)
                        .error(solver::reject);
            };

            boolean isDolbyVoice = Opt.of(conferenceInformation)
                    .then(ConferenceInformation::getConference)
                    .then(Conference::isDolbyVoice)
                    .or(false);
            boolean isDvcUploadEnabled = Opt.of(telemetryService.getConfiguration())
                    .then(t -> t.getDvc())
                    .then(dvc -> dvc.isEnabled())
                    .or(false);
            // Any missing piece skips the dump step and the leave result is passed on at once.
            if (null == conferenceInformation || null == conferenceId || !isDolbyVoice || !TelemetryService.dolbyVoiceDebug || !isDvcUploadEnabled) {
                afterDvc.run();
                return;
            }


            createDvcDump()
                    .then((ThenVoid<DvcClientDump>) dvcClientDump -> {
                        // The leave result is passed on before the dump file is written and
                        // uploaded, so the upload never delays the leave.
                        afterDvc.run();

                        if (null == dvcClientDump) {
                            return;
                        }

                        // The dump is written to a cache file and uploaded; the outcome is only
                        // logged.
                        createFileDump(dvcClientDump).then((ThenPromise<File, Boolean>) file -> uploadDvcDumpReport(conferenceInformation, dvcClientDump, file))
                                .then((ThenVoid<Boolean>) result -> {
                                    Logger.d("onCall: dvc report sent");
                                })
                                .error(error -> {
                                    Logger.e("Uploading issue for dump file", error);
                                });

                    })
                    .error(error -> {
                        // A failed dump still lets the leave finish, and the error is reported
                        // when it is a reportable media type.
                        afterDvc.run();
                        Logger.d("onError: issue while creating report but, continue anyway");
                        error.printStackTrace();
                        tryReportMediaException(error);
                    });
        });

        // Leaves share the queue with joins, so a leave waits for a pending join and the other way
        // round.
        return leaveJoinQueue.enqueue(solver -> {
            solver.resolve(resultingPromise);
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull InvitationReceivedEvent received) {
        // Each failed check overwrites error, so the last failure wins the log message; any
        // failure drops the invitation.
        String error = null;
        String sessionId = sessionService.getParticipantId();
        String conference_id = received.id();
        String alias = received.alias();

        if (null == sessionId || TextUtils.isEmpty(sessionId))
            error = "invalid session";

        if (null == conference_id || TextUtils.isEmpty(conference_id))
            error = "invalid conference id";

        // An invitation sent by the local participant itself is ignored.
        if (Opt.of(sessionId).or("").equals(received.participantId))
            error = "same user";

        // An invitation to the conference already current is ignored.
        if (null != getConferenceId() && getConferenceId().equals(conference_id))
            error = "already in it";

        if (null != error) {
            Logger.d("onEvent: InvitationReceivedEvent // error := " + error);
            return;
        }

        // The invited conference's information is fetched by id and given the alias from the push.
        ConferenceInformation information = getConferenceInformation(Opt.of(conference_id).or(""));
        Participant inviter = received.getInviter();
        information.getConference().setConferenceAlias(alias);

        // A non-empty conference token is stored as the conference access token.
        if (null != received.conference_token && !received.conference_token.isEmpty()) {
            AccessToken token = new AccessToken(received.conference_token);
            information.setConferenceAccessToken(token);
        }

        // The inviter's participant id is cached with its external id when both are known; a
        // failure here is only printed.
        String participantId = Opt.of(inviter.getId()).orNull();
        String externalId = Opt.of(inviter.getInfo()).then(i -> i.getExternalId()).orNull();
        try {
            if (null != participantId && null != externalId)
                information.getParticipantIdsCached().put(participantId, externalId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The notification bundle is the inviter's map plus NotifType, ConfId and, when present,
        // ConfAlias.
        java.util.Map<String, String> infos = inviter.asMap();

        infos.put("NotifType", ConferenceType.SDK_CONF.name());
        infos.put("ConfId", Opt.of(conference_id).or(""));

        if (null != alias) {
            infos.put("ConfAlias", alias);
        }

        NotificationService service = getSDKService(NotificationService.class);
        // The notification subscription is fed directly, then an IncomingCallEvent is posted for
        // the conference.
        service.subscription.onEvent(new InvitationReceivedNotificationEvent(new InvitationBundle(infos)));
        mEventBus.post(new IncomingCallEvent(conference_id));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateTokenEvent updateTokenEvent) {
        // A push without content, token or conference id is ignored.
        if (null == updateTokenEvent.content) return;
        if (null == updateTokenEvent.content.access_token) return;
        if (null == updateTokenEvent.conferenceId) return;

        // The token is stored on that conference's information whether or not it is current, and
        // its receipt is then acknowledged.
        ConferenceInformation information = getConferenceInformation(updateTokenEvent.conferenceId);

        AccessToken newToken = new AccessToken(updateTokenEvent.content.access_token);
        information.setConferenceAccessToken(newToken);

        sessionService.sendConferenceAccessTokenAck(updateTokenEvent.amu);

        ConferenceInformation currentConference = getCurrentConference();
        String conferenceId = Opt.of(currentConference)
                .then(ConferenceInformation::getConference)
                .then(Conference::getId)
                .orNull();

        // Only a token for the current conference with a readable body updates the local media and
        // posts the new authorities.
        if (null != conferenceId
                && conferenceId.equals(information.getConference().getId())
                && null != newToken.getBody()
        ) {
            adjustLocalStateAfterConferencePermissionsUpdate();
            mEventBus.post(new PermissionsUpdatedEvent(newToken.getBody().getAuthorities()));
        }
    }

    /**
     * Stops the local media which the updated conference permissions no longer allow
     */
    private void adjustLocalStateAfterConferencePermissionsUpdate() {
        ConferenceInformation information = getCurrentConference();
        if (null == information) return;

        Set<ConferencePermission> permissions = information.getConferencePermissions();
        MediaSDK mediaSDK = mediaDeviceService.getMedia();

        // Audio is stopped only if it is not already STOPPED; engine errors are printed and
        // reported when reportable.
        if (!permissions.contains(ConferencePermission.SEND_AUDIO)) {
            try {
                if (null == mediaSDK) {
                    Logger.d("stopAudio: media is null");
                } else if (!MediaState.STOPPED.equals(information.getAudioState())) {
                    mediaSDK.stopAudio();
                    getConferenceInformationHolder().setAudioState(information, MediaState.STOPPED, getEventBus());
                }
            } catch (MediaEngineException e) {
                e.printStackTrace();
                tryReportMediaException(e);
            }
        }

        // Video stops when it is not STOPPED and SEND_VIDEO is gone, and the own video request
        // flag is cleared too.
        if (!MediaState.STOPPED.equals(information.getVideoState()) && !permissions.contains(ConferencePermission.SEND_VIDEO)) {
            Logger.d("Stopping local video - SEND_VIDEO permission removed");
            if (null == mediaSDK) {
                Logger.d("stopVideo: media is null");
            } else {
                mediaSDK.stopVideo();
                information.setRequestedOwnVideo(false);
                getConferenceInformationHolder().setVideoState(information, MediaState.STOPPED, getEventBus());
            }
        }

        // Screen share stops when SHARE_SCREEN is gone, and a StopScreenShareAnswerEvent with true
        // is posted.
        if (information.isScreenShareOn() && !permissions.contains(ConferencePermission.SHARE_SCREEN)) {
            Logger.d("Stopping screen share - SHARE_SCREEN permission removed");
            if (null == mediaSDK) {
                Logger.d("stopScreenCapturer: media is null");
            } else {
                mediaSDK.stopScreenCapturer();
                information.setScreenShareOn(false);
                getEventBus().post(new StopScreenShareAnswerEvent(true));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OwnConferenceCreated ownConferenceStartedEvent) {
        // With null infos the current id is kept, and the current conference then receives null
        // infos.
        if (null != ownConferenceStartedEvent.conferenceInfos) {
            getConferenceInformationHolder().setCurrentConferenceId(ownConferenceStartedEvent.conferenceInfos.getConferenceId());
        }

        Conference conference = getConference();
        if (null != conference) {
            conference.setConferenceInfos(ownConferenceStartedEvent.conferenceInfos);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RenegociationEndedEvent event) {
        // Renegotiation ends are only logged.
        Logger.d("onEvent: Renegociation " +
                event.getConferenceId() + " " +
                event.getType() + " " +
                event.getAnswerReceived() + " " +
                event.getOfferSent()
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ParticipantKicked event) {
        Conference conference = getConference();

        // The kicked participant is marked KICKED and an update posted only when the event names
        // the current conference.
        if (conference != null && conference.getId().equals(event.conferenceId)) {
            Participant participant = conference.findParticipantById(event.participantId);

            if (participant != null) {
                participant.updateStatus(ConferenceParticipantStatus.KICKED);

                ParticipantUpdatedEvent updatedEvent = new ParticipantUpdatedEvent(conference,
                        participant);
                mEventBus.post(updatedEvent);
            }
        }

        // Media is closed with state LEFT when the event's conference is the current one.
        closeMediaIfConferenceIsAvailable(event.conferenceId, ConferenceStatus.LEFT).execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = 999)
    public void onEvent(ConferenceDestroyedPush event) {
        // Priority 999 runs this before lower priority subscribers; the media closes with state
        // DESTROYED when the conference is current.
        closeMediaIfConferenceIsAvailable(event.conferenceId, ConferenceStatus.DESTROYED).execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = 999)
    public void onEvent(ConferenceEnded event) {
        // Same as the destroyed push, with state ENDED.
        closeMediaIfConferenceIsAvailable(event.conferenceId, ConferenceStatus.ENDED).execute();
    }

    private Promise<ConferenceInformation> closeMediaIfConferenceIsAvailable(@Nullable String eventConferenceId, ConferenceStatus newState) {
        // The holder's current id is replaced by the current conference's own id when that one is
        // not empty.
        String confId = getConferenceId();

        ConferenceInformation information = getCurrentConference();
        if (null != information && !TextUtils.isEmpty(information.getConference().getId()))
            confId = information.getConference().getId();

        // Events for any other conference resolve with null and leave the media untouched.
        if (null == information || TextUtils.isEmpty(confId) || !confId.equals(eventConferenceId)) {
            Logger.d("onEvent: another conference has ended");
            return Promise.resolve(null);
        }

        // The state is set before closing, and the status event is posted after closing whether it
        // succeeds or fails.
        information.setConferenceState(newState);

        return new Promise<>(solver -> {
            closeMedia()
                    .then((ThenVoid<Boolean>) result -> {
                        mEventBus.post(new ConferenceStatusUpdatedEvent(information.getConference(), newState));
                        solver.resolve(information);
                    })
                    .error(e -> {
                        mEventBus.post(new ConferenceStatusUpdatedEvent(information.getConference(), newState));
                        solver.resolve(information);
                    });
        });
    }

    // The negotiator posts the stream events. Only local streams count: one with a video track
    // moves the video state to STARTED when it is not STARTED already, which ends the STARTING a
    // join with video set.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull StreamAddedEvent event) {
        checkForStartVideoOnJoin(event.participant.getId(), event.mediaStream);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull StreamUpdatedEvent event) {
        checkForStartVideoOnJoin(event.participant.getId(), event.mediaStream);
    }

    private void checkForStartVideoOnJoin(@Nullable String participantId, @NonNull MediaStream mediaStream) {
        ConferenceInformation information = getCurrentConference();
        if (null == information) return;

        // With no session id no stream counts as local.
        if (null != participantId
                && participantId.equals(sessionService.getParticipantId())
        ) {
            //local user
            if (mediaStream.videoTracks().size() > 0) {
                MediaState currentState = information.getVideoState();
                if (!MediaState.STARTED.equals(currentState)) {
                    getConferenceInformationHolder()
                            .setVideoState(information, MediaState.STARTED, getEventBus());
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QualityUpdated event) {
        // Participants not in the current conference are skipped; each known one gets its quality
        // and an update event.
        for (ConferenceUser updatedParticipant : event.participants) {
            Participant participant = findParticipantById(updatedParticipant.getUserId());

            if (participant != null) {
                participant.setQuality(updatedParticipant.getQuality());
                mEventBus.post(new ConferenceParticipantQualityUpdatedEvent(participant));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebSocketExpandedStateChangeEvent event) {
        // Only while live: CLOSED and RECONNECTING are turned into a WebSocketError for the media
        // error reporter, a missing state counts as CLOSED, and other states do nothing.
        if (isLive()) {
            try {
                WebSocketExpandedState state = Opt.of(event).then(e -> e.state).or(WebSocketExpandedState.CLOSED);

                switch (state) {
                    case CLOSED: {
                        throw new WebSocketError("WebSocket closed");
                    }
                    case RECONNECTING: {
                        throw new WebSocketError("WebSocket reconnecting following closed event");
                    }
                }
            } catch (WebSocketError e) {
                tryReportMediaException(e);
            }
        }
    }

    // ============================================
    // Internal methods
    // ============================================
    ParticipantFactory getParticipantFactory() {
        // Package visible for the conference helper classes.
        return participantFactory;
    }

    /**
     * Creates a participant object with the given parameters
     *
     * @param participantId
     * @param device
     * @param participantInfo
     * @return
     */
    @NonNull
    protected Participant createParticipant(String participantId, String device, ParticipantInfo participantInfo) {
        // Creation goes through the shared factory, so the participant answers local and audio
        // questions through its interactor.
        return participantFactory.createParticipant(participantId, participantInfo);
    }

    /**
     * Set conferenceAlias
     *
     * @param conferenceAlias
     */
    protected void setConferenceAlias(String conferenceAlias) {
        // Without a current conference the alias is dropped.
        Conference conference = getConference();
        if (null == conference) return;

        conference.setConferenceAlias(conferenceAlias);
    }

    protected boolean isSDK() {
        return true;
    }

    /**
     * Returns the stored conference, or an Initialized conference by default
     *
     * @param conferenceId the conference id
     * @return a promise with the conference or an exception
     */
    @NonNull
    public Promise<Conference> fetchConference(@NonNull String conferenceId) {
        // Resolves at once from memory; an unknown id gives a new default conference and no
        // request is made.
        return Promise.resolve(getConferenceInformation(conferenceId).getConference());
    }

    /**
     * Returns the in memory current conference, or null if we're not in a conference
     *
     * @return the conference or null
     */
    @Nullable
    public ConferenceInformation getCurrentConference() {
        // Same as getCurrentConferenceInformation.
        return getCurrentConferenceInformation();
    }

    /**
     * Returns the in memory current conference information, or null if we're not in a conference
     *
     * @return the conference information or null
     */
    @Nullable
    public ConferenceInformation getCurrentConferenceInformation() {
        // Null when the holder has no current conference id.
        return getConferenceInformationHolder().getCurrentConferenceInformation();
    }

    /**
     * Returns the stored conferenceInformation, or a default newly created on
     *
     * @param conferenceId the conference id
     * @return the conference object
     */
    @NonNull
    public ConferenceInformation getConferenceInformation(@NonNull String conferenceId) {
        // Never null: an unknown id gets a new default entry, as documented above.
        return getConferenceInformationHolder().getInformation(conferenceId);
    }

    /**
     * Returns the stored conference, or a default newly created on
     *
     * @param conferenceId the conference id
     * @return the conference object
     */
    @NonNull
    public Conference getConference(@NonNull String conferenceId) {
        // Same lookup as getConferenceInformation, returning only the conference.
        return getConferenceInformation(conferenceId).getConference();
    }

    /**
     * Changes the status of a participant of the current conference and returns it, or null when
     * either is missing.
     */
    protected Participant updateConferenceParticipants(String userId_origin, ConferenceParticipantStatus status) {
        Participant participant = findParticipantById(userId_origin);
        Conference conference = getConference();
        if (null != participant && null != conference) {
            participant.updateStatus(status);
            return participant;
        } else {
            return null;
        }
    }

    /**
     * Selects the WebRTC software echo canceler and noise suppressor, then asks for audio focus
     * and checks which audio devices to connect.
     */
    protected void preInitMedia() {
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);

        audioService.requestAudioFocus();
        audioService.checkDevicesToConnectOnConference();
    }

    /**
     * @param constraints  The constraints required when initialisation the engine
     * @param isDolbyVoice Initialize the SDK for dolby voice or not
     * @param spatialAudio if the SDK needs to provide a helper for position audio.
     * @return Return true if the method started correctly
     */
    protected Promise<Boolean> initMedia(@NonNull Constraints constraints, boolean isDolbyVoice, boolean spatialAudio) {
        // Rejects with a NullPointerException when the context, the session participant id or the
        // current conference is missing.
        ConferenceInformation information = getCurrentConference();
        if (null == getContext()) {
            return Promise.reject(new NullPointerException("the context is invalid"));
        } else if (null == sessionService.getParticipantId()) {
            return Promise.reject(new NullPointerException("the local session is invalid"));
        } else if (null == information) {
            return Promise.reject(new NullPointerException("the conference is not set"));
        }

        // An existing engine is reused as is: the promise resolves true without touching the audio
        // state or the spatial helper.
        MediaSDK mediaEngineLocal = mediaDeviceService.getMedia();
        if (null != mediaEngineLocal) {
            return Promise.resolve(true);
        }

        return new Promise<>(solver -> {
            // Audio is enabled before the engine is created, and the engine gets the current
            // negotiator's stream wrapper, which is null when no negotiator exists.
            audioService.enable();

            mediaDeviceService
                    .createMedia(context,
                            sessionService.getParticipantId(),
                            getMediaStreamListener(),
                            isDolbyVoice,
                            constraints.video,
                            constraints.audio
                    )
                    .then((ThenVoid<MediaSDK>) mediaSDK -> {
                        // The spatial helper is built only when spatial audio was asked for and an
                        // engine came back, using the conference's spatial audio style.
                        if (spatialAudio && null != mediaSDK) {
                            SpatialAudioStyle spatialAudioStyle = information.getConference().getSpatialAudioStyle();
                            spatialAudioInterface = spatialAudioProvider.createFrom(
                                    spatialAudioStyle,
                                    this,
                                    sessionService,
                                    getWebService(IRestApiSpatialisation.class)
                            );
                        }

                        // The audio state ends STARTED when audio was asked for and STOPPED
                        // otherwise.
                        getConferenceInformationHolder().setAudioState(information, constraints.audio ? MediaState.STARTED:MediaState.STOPPED, getEventBus());
                        solver.resolve(true);
                    })
                    .error(throwable -> {
                        // On failure with the isDolbyVoice flag, debug on, DVC upload enabled and
                        // a global log file, the log is copied and its upload started; the join
                        // rejects with the original error without waiting for the upload.
                        boolean isDvcUploadEnabled = Opt.of(telemetryService.getConfiguration())
                                .then(t -> t.getDvc())
                                .then(dvc -> dvc.isEnabled())
                                .or(false);
                        File file = mediaDeviceService.getGlobalLogFile();
                        if (isDolbyVoice && TelemetryService.dolbyVoiceDebug && isDvcUploadEnabled && file != null) {
                            createFileLogs(file).then((ThenVoid<File>) value -> {
                                uploadDvcLogReport(information, value).
                                        then((ThenVoid<Boolean>) value2 -> {
                                            Logger.d("onCall: log report sent");
                                        })
                                        .error(error -> {
                                            Logger.e("Uploading issue for log file", error);
                                        });
                                solver.reject(throwable);
                            }).error(error -> {
                                Logger.e("Collecting issue for log file", error);
                                solver.reject(throwable);
                            });
                        } else {
                            solver.reject(throwable);
                        }
                    });
        });
    }

    protected Promise<Boolean> closeMedia() {
        return new Promise<>(solver -> {
            // The spatial helper is released before the negotiator and the engine.
            if (null != spatialAudioInterface) {
                spatialAudioInterface.release();
                spatialAudioInterface = null;
            }

            // The negotiator stops listening, with its stream wrapper, before the engine goes. The
            // next join creates a new one. The rejoin watchdog stops with it.
            if (null != mediaNegotiator) {
                mediaNegotiator.shutdown();
                mediaNegotiator = null;
            }
            if (null != rejoinRunnable) {
                rejoinRunnable.setCanceled(true);
                handler.removeCallbacks(rejoinRunnable);
                rejoinRunnable = null;
            }

            MediaSDK mediaSDK = mediaDeviceService.getMedia();
            Promise<Boolean> mediaReleased;
            // Teardown order: disable audio, detach the engine's stream listener, clean the
            // conference state, then release the engine.
            if (null != mediaSDK) {
                ConferenceInformation information = getCurrentConference();

                audioService.disable();

                mediaSDK.unsetStreamListener();

                if (null != information) {
                    ConferenceInformationHolder holder = getConferenceInformationHolder();
                    holder.cleanConference(information, getEventBus());
                }

                // The engine is released after the conference state has been cleaned.
                mediaReleased = mediaDeviceService.releaseMedia();
            } else mediaReleased = Promise.resolve(false);

            // The flag and the current id are cleared whether or not an engine existed.
            setIsInConference(false);
            getConferenceInformationHolder().setCurrentConferenceId(null);

            // Resolved with the release promise so callers wait for the engine release.
            solver.resolve(mediaReleased);
        });
    }

    /**
     * Cancels the pending telecom timeout but keeps the runnable, so its triggered state can still
     * be read.
     */
    protected void removeTimeoutCallbacks() {
        if (timeoutRunnable != null) {
            timeoutRunnable.setCanceled(true);
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * A timeout of -1 turns the telecom wait off; any other value schedules a new runnable with
     * that delay in milliseconds.
     */
    protected void sendTimeoutCallbacks() {
        //telecom timeout exist
        if (ConferenceConfigurations.TelecomWaitingForParticipantTimeout != -1L) {
            //send a timed out conference
            timeoutRunnable = new TimeoutRunnable(this, mEventBus, ConferenceConfigurations.TelecomWaitingForParticipantTimeout);
            handler.postDelayed(timeoutRunnable, ConferenceConfigurations.TelecomWaitingForParticipantTimeout);
        }
    }

    /**
     * Create or override a conference object according to a conference id and conference alias
     *
     * @param createConferenceResult
     * @return the created or overriden conference
     */
    @NonNull
    protected ConferenceInformation createOrSetConferenceWithParams(@NonNull CreateConferenceResult createConferenceResult) {
        // Stores the id, alias and owner token, then copies the new, audio-only and protected
        // flags from the server result.
        ConferenceInformation information = createOrSetConferenceWithParams(
                createConferenceResult.conferenceId,
                createConferenceResult.conferenceAlias, createConferenceResult.ownerToken);

        information.getConference().setNew(createConferenceResult.isNew);
        information.getConference().setAudioOnly(createConferenceResult.isAudioOnly);
        information.getConference().setProtected(createConferenceResult.isProtected);

        return information;
    }

    /**
     * Create or override a conference object according to a conference id and conference alias.
     * Can be "overriden" by the actual access token used.
     *
     * @param conferenceId          The conference ID
     * @param conferenceAlias       The alias associated to the conference ID
     * @param conferenceAccessToken The access token to the conference
     * @return the created or overriden conference
     */
    @NonNull
    protected ConferenceInformation createOrSetConferenceWithParams(
            @NonNull String conferenceId,
            @Nullable String conferenceAlias, @Nullable String conferenceAccessToken) {

        Logger.d("createOrSetConferenceWithParams: set conference id := " + conferenceId);

        // The information is created or fetched for the id, and a token replaces the stored one
        // only when given.
        ConferenceInformation information = getConferenceInformation(conferenceId);

        if (null != conferenceAccessToken) {
            AccessToken token = new AccessToken(conferenceAccessToken);
            information.setConferenceAccessToken(token);
        }

        Conference conference = information.getConference();
        conference.setConferenceId(conferenceId);

        // The alias is replaced by a given alias, or set when none exists. Example: a stored
        // "room" with a null alias given stays "room", while "room2" replaces it.
        if (null != conferenceAlias || null == conference.getAlias()) {
            conference.setConferenceAlias(conferenceAlias);
        }

        return information;
    }

    /**
     * False without a conference; true when local streams exist or the conference reports any
     * ON_AIR participant for the local id.
     */
    public boolean hasParticipants() {
        Conference conference = getConference();
        if (null == conference) return false;

        String participantId = getSDKService(SessionService.class).getParticipantId();
        if (conference.hasLocalStreams(participantId)) return true;

        return conference.hasAny(ConferenceParticipantStatus.ON_AIR, participantId);
    }

    @NonNull
    public Context getContext() {
        // Returns the application context stored at construction.
        return mContext;
    }

    void joinLock() {
        try {
            // Blocks until the lock is free; an exception is only printed.
            joinLock.lock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void joinUnlock() {
        try {
            // isLocked is true when any thread holds the lock; unlocking from a thread that does
            // not own it throws IllegalMonitorStateException, which is printed here.
            if (joinLock.isLocked()) {
                joinLock.unlock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void postMediaStreamError(@NonNull String summary) {
        try {
            // The error is thrown and caught at once so it reaches the reporter with a stack
            // trace.
            throw new MediaStreamError(summary);
        } catch (MediaStreamError e) {
            tryReportMediaException(e);
        }
    }

    public void tryReportMediaException(@NonNull Throwable throwable) {
        // Only the types listed in isReportableMediaException are sent to the server; the outcome
        // is only logged.
        if (isReportableMediaException(throwable)) {
            new ReportMediaEngineExceptionPromise(this,
                    mediaDeviceService,
                    getWebService(IRestApiConferenceAccess.class),
                    getCurrentConference(),
                    getEventBus(),
                    (MediaEngineException) throwable)
                    .createPromise()
                    .then((ThenVoid<HttpHelper.HttpAnswer<ResponseBody>>) answer -> {
                        Logger.d("tryReportMediaException: unable to post media engine exception");
                    })
                    .error(error -> {
                        Logger.d("tryReportMediaException: unable to post media engine exception");
                        error.printStackTrace();
                    });
        } else Logger.d("tryReportMediaException: exception not reported");
    }

    private boolean isReportableMediaException(@NonNull Throwable throwable) {
        // Null and every type outside the five listed here are not reported.
        if (null == throwable) return false;

        return throwable instanceof CreatePeerConnectionError
                || throwable instanceof RemoteDescriptionError
                || throwable instanceof CreateAnswerError
                || throwable instanceof IceCandidateError
                || throwable instanceof DvcError;
    }

    @NonNull
    Promise<DvcClientDump> createDvcDump() {
        // Runs in the background; rejects outside a live conference with an engine, and with
        // NotInDolbyVoiceConferenceException when the conference is not flagged isDolbyVoice.
        return new Promise<>(solver -> {
            postBackground(() -> {
                MediaEngine mediaEngine = mediaDeviceService.getMedia();
                Conference conference = getConference();

                if (null == mediaEngine || !isLive() || null == conference) {
                    Promise.reject(solver, new IllegalStateException("Can't dump outside of conference"));
                } else if (!conference.isDolbyVoice()) {
                    Promise.reject(solver, new NotInDolbyVoiceConferenceException());
                } else {
                    mediaEngine.createDvcClientDump()
                            .then((ThenVoid<DvcClientDump>) solver::resolve)
                            .error(solver::reject);
                }
            });
        });
    }

    @NonNull
    Promise<File> createFileLogs(@NonNull File logFile) {
        // Copies the engine log into a temp file in the cache directory so the upload can delete
        // the copy without touching the original.
        return new Promise<>(solver -> {
            postBackground(() -> {
                if (null == logFile || !logFile.exists()) {
                    Promise.reject(solver, new IllegalStateException("Invalid log file result, discarding upload"));
                } else {
                    File outputCacheDirectory = getContext().getCacheDir();

                    File dvcFileOutput;
                    try {
                        // createTempFile places a random part between the prefix and the suffix
                        // "dump", so the name looks like dvc_logs_ plus the millisecond time, the
                        // random part and then "dump".
                        dvcFileOutput = File.createTempFile("dvc_logs_" + System.currentTimeMillis(), "dump", outputCacheDirectory);
                        FileOutputStream fileOutputStream = new FileOutputStream(dvcFileOutput);
                        FileInputStream input = new FileInputStream(logFile);
                        try {
                            byte[] buffer = new byte[1024];
                            int length;
                            // Copies in blocks of up to 1024 bytes until read returns -1; both
                            // streams are closed in the finally block.
                            while ((length = input.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, length);
                            }
                        } finally {
                            fileOutputStream.close();
                            input.close();
                        }
                    } catch (IOException e) {
                        // Any I/O failure rejects with that exception and no file is resolved.
                        solver.reject(e);
                        return;
                    }

                    solver.resolve(dvcFileOutput);
                }
            });
        });
    }

    @NonNull
    Promise<File> createFileDump(@NonNull DvcClientDump dvcClientDump) {
        return new Promise<>(solver -> {
            postBackground(() -> {
                // A dump without a buffer rejects and nothing is written.
                ByteBuffer byteBuffer = Opt.of(dvcClientDump.buffer()).orNull();

                if (null == byteBuffer) {
                    Promise.reject(solver, new IllegalStateException("Invalid dump file result, discarding upload"));
                } else {
                    File outputCacheDirectory = getContext().getCacheDir();

                    File dvcFileOutput;
                    try {
                        dvcFileOutput = File.createTempFile("dvc_dump_" + System.currentTimeMillis(), "dump", outputCacheDirectory);
                        FileChannel fileOutput = new FileOutputStream(dvcFileOutput).getChannel();
                        // The buffer is written with one channel write, from its position to its
                        // limit.
                        fileOutput.write(byteBuffer);
                        fileOutput.close();
                    } catch (IOException e) {
                        solver.reject(e);
                        e.printStackTrace();
                        return;
                    }

                    solver.resolve(dvcFileOutput);
                }
            });
        });
    }

    /**
     * Trigger an upload to telemetry, including the file and necessary information to read it
     *
     * @param conferenceInformation
     * @param dvcClientDump
     * @param file
     * @return
     */
    @NonNull
    private Promise<Boolean> uploadDvcDumpReport(@NonNull ConferenceInformation conferenceInformation,
                                                 @NonNull DvcClientDump dvcClientDump,
                                                 @NonNull File file) {
        // The dump is released and the file deleted after the upload on both outcomes; the result
        // is true only when an answer came back and its holder is true.
        return new Promise<>(solver -> {
            telemetryService.uploadDvcDump(conferenceInformation, file)
                    .then((ThenVoid<TelemetryAnswer<Boolean>>) telemetryAnswer -> {
                        dvcClientDump.release();
                        solver.resolve(null != telemetryAnswer && telemetryAnswer.holder);
                        Files.safeDelete(file);
                    })
                    .error(throwable -> {
                        dvcClientDump.release();
                        solver.reject(throwable);
                        Files.safeDelete(file);
                    });
        });
    }

    /**
     * Trigger an upload to telemetry, including the file and necessary information to read it
     *
     * @param conferenceInformation
     * @param file
     * @return
     */
    @NonNull
    private Promise<Boolean> uploadDvcLogReport(@NonNull ConferenceInformation conferenceInformation,
                                                @NonNull File file) {
        // The log copy is deleted after the upload on both outcomes; a null answer counts as
        // false.
        return new Promise<>(solver -> {
            telemetryService.uploadDvcLog(conferenceInformation, file)
                    .then((ThenVoid<Boolean>) aBoolean -> {
                        Files.safeDelete(file);
                        solver.resolve(null != aBoolean && aBoolean);
                    })
                    .error(throwable -> {
                        Files.safeDelete(file);
                        solver.reject(throwable);
                    });
        });
    }

    /**
     * Set the spatial audio direction
     *
     * @param spatialDirection
     * @throws SpatialAudioException if you're not in a dolby voice conference
     */
    public void setSpatialDirection(@NonNull SpatialDirection spatialDirection) throws SpatialAudioException {
        // Every spatial setter goes through getSpatialAudioInterface, so each one throws in the
        // same invalid states.
        getSpatialAudioInterface().setSpatialDirection(spatialDirection);
    }

    /**
     * Set the spatial audio environment
     *
     * @param scale
     * @param forward
     * @param up
     * @param right
     * @throws SpatialArgumentException if the arguments are invalid
     * @throws SpatialAudioException    if you're not in a dolby voice conference
     */
    public void setSpatialEnvironment(@NonNull SpatialScale scale,
                                      @NonNull SpatialPosition forward, @NonNull SpatialPosition up,
                                      @NonNull SpatialPosition right) throws SpatialArgumentException,
            SpatialAudioException {
        // The argument checks belong to the spatial helper; this method only finds it.
        getSpatialAudioInterface().setSpatialEnvironment(scale, forward, up, right);
    }

    /**
     * Set the spatial audio environment
     *
     * @param position
     * @throws SpatialAudioException if you're not in a dolby voice conference
     */
    public void setSpatialPosition(@NonNull SpatialPosition position) throws SpatialAudioException {
        // Sets the local participant's position through the same guarded helper.
        getSpatialAudioInterface().setSpatialPosition(position);
    }

    /**
     * Set the spatial audio environment
     *
     * @param participant
     * @param spatialPosition
     * @throws SpatialAudioException if you're not in a dolby voice conference
     */
    public void setSpatialPosition(@NonNull Participant participant,
                                   @NonNull SpatialPosition spatialPosition)
            throws SpatialAudioException {
        // Sets another participant's position through the same guarded helper.
        getSpatialAudioInterface().setSpatialPosition(participant, spatialPosition);
    }

    @Nullable
    public HashMap<String, PolarPosition> getSpatialPositions() throws SpatialAudioException {
        // Throws in the same states as the setters.
        return getSpatialAudioInterface().getSpatialPositions();
    }

    @NonNull
    private SpatialAudioInterface getSpatialAudioInterface() throws SpatialAudioException {
        // The helper is usable only when it exists, the current conference is flagged
        // isDolbyVoice, and the local participant is not a listener.
        boolean isDolbyVoice = Opt.of(getCurrentConference())
                .then(ConferenceInformation::getConference)
                .then(Conference::isDolbyVoice)
                .or(false);

        ConferenceInformation information = getCurrentConference();

        if (null == spatialAudioInterface
                || !isDolbyVoice
                || null == information) {
            throw new SpatialAudioException("Impossible to set spatialisation: invalid state");
        }

        if (information.isListener()) {
            throw new SpatialAudioException("Impossible to set spatialisation: you are a listener");
        }

        return spatialAudioInterface;
    }

    private void postMicrophoneState(@NonNull MicrophoneState state, @Nullable Conference conference) {
        // No event is posted without a conference.
        if (null == conference) return;
        getEventBus().post(new MicrophoneStateEvent(state, conference));
    }

    private void updateRecordingStatus(@NonNull RecordingStatus recordingStatus, String recordingParticipantId, @NonNull Long startRecordTimestamp) {
        Conference.RecordingInformation recordingInformation = new Conference.RecordingInformation();
        // A timestamp of zero or less means no start date. Example: 0 gives null, while a positive
        // value becomes a Date of that many milliseconds since the epoch.
        recordingInformation.setStartRecordTimestamp(startRecordTimestamp > 0 ? new Date(startRecordTimestamp) : null);
        recordingInformation.setRecordingStatus(recordingStatus);
        recordingInformation.setRecordingParticipant(recordingParticipantId);

        Conference conference = getConference();
        // Without a current conference the built recording information is dropped.
        if (conference != null) {
            conference.setRecordingInformation(recordingInformation);
        }
    }
}
