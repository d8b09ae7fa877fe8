/*
 * Keeps the client-side state of one conference: its Conference model, local status and role
 * flags, participant audio positions, media and microphone states, the access token, and lazily
 * built HTTP service proxies. The media and mute setters post an EventBus event only when the
 * stored value changes. The clean* methods reset a state to null and post the default (STOPPED or
 * MUTED) only if the previous value differed from it. cleanConference chains these resets and
 * marks the conference LEFT. getService builds the OkHttp client, then the Retrofit instances,
 * then caches one proxy per interface.
 */
package com.calvofen.sdk.services.conference.information;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.authent.token.AccessToken;
import com.calvofen.sdk.events.v2.AudioStateEvent;
import com.calvofen.sdk.events.v2.VideoStateEvent;
import com.calvofen.sdk.events.v3.MicrophoneStateEvent;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.audio.ParticipantPosition;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.ListenType;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.models.v1.RestParticipant;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.services.media.MicrophoneState;
import com.calvofen.sdk.utils.DeprecatedSince;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

public class ConferenceInformation {

    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());
    @NonNull
    private Conference mConference;
    private LocalConferenceType mConferenceType;
    private ConferenceStatus state = ConferenceStatus.UNINITIALIZED;
    private boolean mOwnVideoStarted = false;
    private AccessToken accessToken;
    @NonNull
    private Map<String, String> participantIdsCached;
    @NonNull
    private List<Participant> mLastInvitationReceived;
    private boolean mOwnScreenShareStarted;
    private HashMap<String, ParticipantPosition> mPositions;
    private OkHttpClient client;
    private CalvofenHttp.Clientretrofit retrofits;
    /**
     * Service proxies keyed by interface class, filled lazily by getService; cleanConference does
     * not clear them.
     */
    private HashMap<Class<?>, Object> services = new HashMap<Class<?>, Object>();
    private ConferenceParticipantType participantType;
    private ListenType listenType;
    private boolean telecomMode;
    /**
     * Null means never set or cleared; getters report STOPPED or MUTED for null, but setters treat
     * null as different from every value, so the first set always posts an event.
     */
    @Nullable
    private MediaState videoState = null;
    @Nullable
    private MediaState audioState = null;
    @Nullable
    private MicrophoneState muteState = null;

    private boolean spatialAudio = false;

    private final VideoForwarding videoForwardingStrategyParameters;

    /**
     * Sets every default; only the public constructor calls it, before assigning the conference
     * id.
     */
    private ConferenceInformation() {
        telecomMode = false;
        participantType = ConferenceParticipantType.NORMAL;
        listenType = ListenType.REGULAR;
        participantIdsCached = new HashMap<>();
        mLastInvitationReceived = new ArrayList<>();
        // The Conference receives this object while construction is still running, so fields
        // assigned after this line are still null or default at that moment.
        mConference = new Conference(this);
        mConferenceType = LocalConferenceType.NONE;
        mOwnScreenShareStarted = false;
        mPositions = new HashMap<>();
        videoForwardingStrategyParameters = new VideoForwarding();
    }

    public ConferenceInformation(@NonNull String conferenceId) {
        this();
        mConference.setConferenceId(conferenceId);
    }

    public @NonNull ParticipantPosition getPosition(@NonNull Participant participant) {
        return getPosition(participant.getId());
    }

    /**
     * An unknown id yields a fresh (0.0, 0.0) position that is not stored in the map.
     */
    public @NonNull ParticipantPosition getPosition(@NonNull String participantId) {
        ParticipantPosition point = mPositions.get(participantId);
        if (null == point) point = new ParticipantPosition(0.0, 0.0);
        return point;
    }

    public void setPosition(@NonNull Participant participant, @NonNull ParticipantPosition point) {
        setPosition(participant.getId(), point);
    }

    /**
     * Replaces any position already stored for the id.
     */
    public void setPosition(@NonNull String participantId, @NonNull ParticipantPosition point) {
        mPositions.put(participantId, point);
    }

    @NonNull
    public Conference getConference() {
        return mConference;
    }

    public void setConferenceType(@NonNull LocalConferenceType type) {
        this.mConferenceType = type;
    }

    @NonNull
    public LocalConferenceType getConferenceType() {
        return this.mConferenceType;
    }

    /**
     * Returns the live map, not a copy; participantsToConferenceParticipants writes into it
     * through this getter.
     */
    @NonNull
    @Deprecated
    @DeprecatedSince("3.6")
    public Map<String, String> getParticipantIdsCached() {
        return participantIdsCached;
    }

    @NonNull
    @Deprecated
    @DeprecatedSince("3.6")
    public List<Participant> getLastInvitationReceived() {
        return mLastInvitationReceived;
    }

    public void setConferenceState(@NonNull ConferenceStatus state) {
        this.state = state;
    }

    @NonNull
    public ConferenceStatus getConferenceState() {
        return this.state;
    }

    public void setRequestedOwnVideo(boolean isOwnVideoStarted) {
        logger.d("setRequestedOwnVideo: " + isOwnVideoStarted);
        this.mOwnVideoStarted = isOwnVideoStarted;
    }

    public boolean isOwnVideoStarted() {
        logger.d("isOwnVideoStarted: " + mOwnVideoStarted);
        return this.mOwnVideoStarted;
    }

    public void setConferenceParticipantType(@NonNull ConferenceParticipantType participantType) {
        this.participantType = participantType;
        // Keeps the Conference's local participant in step with the stored role.
        mConference.updateLocalParticipantType(participantType);
    }

    public ConferenceParticipantType getConferenceParticipantType() {
        return participantType;
    }

    public void setListenType(@NonNull ListenType listenType) {
        this.listenType = listenType;
    }

    public ListenType getListenType() {
        return listenType;
    }

    public boolean isBroadcaster() {
        return ConferenceParticipantType.BROADCASTER.equals(participantType);
    }

    public boolean isListener() {
        return ConferenceParticipantType.LISTENER.equals(participantType);
    }

    /**
     * True only for a LISTENER whose listen type is MIXED; a LISTENER with REGULAR listen type
     * gives false.
     */
    public boolean isRtsListener() {
        return isListener() && listenType == ListenType.MIXED;
    }

    public void setScreenShareOn(boolean isOn) {
        this.mOwnScreenShareStarted = isOn;
    }

    public boolean isScreenShareOn() {
        return mOwnScreenShareStarted;
    }

    public void setSpatialAudio(boolean spatialAudio) {
        this.spatialAudio = spatialAudio;
    }

    public boolean isSpatialAudio() {
        return spatialAudio;
    }

    /**
     * A null list is ignored entirely. Each external id is cached as both key and value, so
     * duplicates just overwrite the same entry, and then the Conference merges the list through
     * the factory.
     */
    public void participantsToConferenceParticipants(@Nullable List<RestParticipant> participants, @NonNull ParticipantFactory participantFactory) {
        if (null != participants) {
            final Map<String, String> cache = getParticipantIdsCached();

            for (RestParticipant participant : participants) {
                cache.put(participant.getExternalId(), participant.getExternalId());
            }

            Conference conference = getConference();
            conference.updateRestParticipants(participants, participantFactory);
        }
    }

    public void setTelecomMode(boolean telecomMode) {
        this.telecomMode = telecomMode;
    }

    public boolean isTelecomMode() {
        return telecomMode;
    }

    public @NonNull MediaState getVideoState() {
        // An unset or cleared state reads as STOPPED.
        return Opt.of(this.videoState).or(MediaState.STOPPED);
    }

    public @NonNull MediaState getAudioState() {
        return Opt.of(this.audioState).or(MediaState.STOPPED);
    }

    public @NonNull MicrophoneState getMuteState() {
        return Opt.of(this.muteState).or(MicrophoneState.MUTED);
    }

    public List<Participant> getParticipants() {
        return getConference().getParticipants();
    }

    @Override
    public String toString() {
        return "ConferenceInformation{" +
                "Conference='" + mConference + '\'' +
                '}';
    }

    void setVideoState(@NonNull MediaState videoState, @NonNull EventBus eventBus) {
        // Example: stored null then STOPPED posts an event; stored STOPPED then STOPPED posts
        // nothing, though the field is still reassigned.
        boolean changed = null == this.videoState || !this.videoState.equals(videoState);

        this.videoState = videoState;
        if (changed) {
            eventBus.post(new VideoStateEvent(getConference(), this.videoState));
        }
    }

    void cleanVideoState(@NonNull EventBus eventBus) {
        // True only when a value is stored and it is not STOPPED; a null field gives false, so
        // clearing twice posts at most once.
        boolean changed = Opt.of(videoState).then(it -> !it.equals(MediaState.STOPPED)).or(false);
        // Resetting to null rather than STOPPED makes the next setVideoState post an event even
        // for STOPPED.
        videoState = null;

        if (changed) {
            eventBus.post(new VideoStateEvent(getConference(), MediaState.STOPPED));
        }
    }

    void setAudioState(@NonNull MediaState audioState, @NonNull EventBus eventBus) {
        boolean changed = null == this.audioState || !this.audioState.equals(audioState);

        this.audioState = audioState;
        if (changed) {
            eventBus.post(new AudioStateEvent(getConference(), this.audioState));
        }
    }

    void cleanAudioState(@NonNull EventBus eventBus) {
        // Same rule as for video: post only if a non-STOPPED value was stored.
        boolean changed = Opt.of(audioState).then(it -> !it.equals(MediaState.STOPPED)).or(false);
        audioState = null;

        if (changed) {
            eventBus.post(new AudioStateEvent(getConference(), MediaState.STOPPED));
        }
    }

    void setMuteState(@NonNull MicrophoneState muteState, @NonNull EventBus eventBus) {
        boolean changed = null == this.muteState || !this.muteState.equals(muteState);

        this.muteState = muteState;
        if (changed) {
            eventBus.post(new MicrophoneStateEvent(this.muteState, getConference()));
        }
    }

    void cleanMuteState(@NonNull EventBus eventBus) {
        // Here the default is MUTED: only a stored value other than MUTED triggers the event.
        boolean changed = Opt.of(muteState).then(it -> !it.equals(MicrophoneState.MUTED)).or(false);
        muteState = null;

        if (changed) {
            eventBus.post(new MicrophoneStateEvent(MicrophoneState.MUTED, getConference()));
        }
    }

    public VideoForwarding getVideoForwarding() {
        return videoForwardingStrategyParameters;
    }

    public void setConferenceAccessToken(@Nullable AccessToken accessToken) {
        this.accessToken = accessToken;
        // A non-null token marks the conference protected; passing null clears that flag.
        this.mConference.setProtected(null != accessToken);
    }

    /**
     * With a token, the permissions come from its body's authorities. Without one, a new mutable
     * set holding every ConferencePermission value is returned on each call.
     */
    public @NonNull Set<ConferencePermission> getConferencePermissions() {
        if (null != accessToken) {
            return accessToken.getBody().getAuthorities();
        } else {
            return new HashSet<>(Arrays.asList(ConferencePermission.values()));
        }
    }

    /**
     * Resets the model first, then each media state (posting events where needed), then local
     * positions, forwarding list and flags, and sets LEFT last. The token, client and cached
     * services are kept.
     */
    void cleanConference(@NonNull EventBus eventBus) {
        mConference.cleanConference();
        cleanVideoState(eventBus);
        cleanAudioState(eventBus);
        cleanMuteState(eventBus);

        mPositions.clear();
        videoForwardingStrategyParameters.setVideoParticipants(new ArrayList<>());
        setRequestedOwnVideo(false);
        setScreenShareOn(false);
        setConferenceState(ConferenceStatus.LEFT);
    }

    /**
     * Returns null while the HTTP layer is not initialized or when client or Retrofit creation
     * yields null; a later call retries the missing steps.
     */
    @Nullable
    <S> S getService(@NonNull CalvofenHttp calvofenHttp, @NonNull Class<S> service) {
        if (!calvofenHttp.isInitialized()) {
            logger.d("get service returning null = http layer not ready");
            return null;
        }

        if (null == client) {
            // The lambda reads the accessToken field each time it is invoked, so a token set later
            // through setConferenceAccessToken is used without rebuilding the client.
            this.client = calvofenHttp.createClient(() -> Opt.of(accessToken).then(AccessToken::getTokenString).orNull());
            if (null == client) {
                logger.d("get service returning null = no client defined");
                return null;
            }
        }
        if (null == retrofits) {
            this.retrofits = calvofenHttp.createClientRetrofits(client);
            if (null == retrofits) {
                logger.d("get service returning null = no retrofit instances valid");
                return null;
            }

            // The telemetry interface is bound to the telemetry Retrofit instance here, so the
            // cache lookup below returns it instead of a restapi proxy.
            services.put(IRestApiTelemetry.class, retrofits.telemetry.create(IRestApiTelemetry.class));
        }

        // The unchecked cast relies on each entry being stored under its own interface class.
        if (services.containsKey(service) && null != services.get(service)) {
            return (S) services.get(service);
        } else {
            // Any other interface is created from the restapi instance on first request and cached
            // for later calls.
            final S s = retrofits.restapi.create(service);

            services.put(service, s);
            return s;
        }
    }
}
