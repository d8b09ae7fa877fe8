/*
 * Holds the local state of one conference: the Conference model, the local user's role, media and
 * screen-share flags, spatial positions per participant, video forwarding settings and the access
 * token. Media state changes go through package-private setters that post an EventBus event only
 * when the state really changes. It also builds and caches the HTTP client and REST service
 * proxies lazily, with the client reading this conference's token. cleanConference resets the
 * media, position and flag state and ends in the LEFT status, and ConferenceInformationHolder owns
 * the instances.
 */
package com.calvofen.sdk.services.conference.information;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.authent.token.AccessToken;
import com.calvofen.sdk.events.v2.AudioStateEvent;
import com.calvofen.sdk.events.v2.VideoStateEvent;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.audio.ParticipantPosition;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.models.v1.RestParticipant;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.media.MediaState;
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

    /**
     * Cache of REST service proxies keyed by interface class, filled by getService.
     */
    private final HashMap<Class<?>, Object> services;

    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());
    @NonNull
    private Conference mConference;
    private LocalConferenceType mConferenceType;
    /**
     *
     * Local informations
     *
     */

    @NonNull
    private Map<String, String> participantIdsCached;
    private ConferenceParticipantType participantType;
    private boolean telecomMode;


    //access_token for protected conference
    private AccessToken accessToken;

    private boolean spatialAudio = false;
    private boolean mOwnVideoStarted = false;
    @NonNull
    private MediaState videoState = MediaState.STOPPED;
    @NonNull
    private MediaState audioState = MediaState.STOPPED;
    private boolean mOwnScreenShareStarted;
    /**
     * Network retrofits
     */
    private OkHttpClient client;
    private CalvofenHttp.Clientretrofit retrofits;
    /**
     * Positions keyed by participant id; a missing entry reads as (0, 0) through getPosition.
     */
    private HashMap<String, ParticipantPosition> mPositions;

    private final VideoForwarding videoForwardingStrategyParameters;

    private ConferenceStatus state = ConferenceStatus.UNINITIALIZED;
    @NonNull
    private List<Participant> mLastInvitationReceived;

    /**
     * Sets every default; the Conference is given this object, so it is built only after the other
     * fields are set.
     */
    private ConferenceInformation() {
        this.services = new HashMap<>();
        this.videoState = MediaState.STOPPED;
        this.audioState = MediaState.STOPPED;
        this.telecomMode = false;
        this.participantType = ConferenceParticipantType.NORMAL;
        this.participantIdsCached = new HashMap<>();
        this.mLastInvitationReceived = new ArrayList<>();
        this.mConference = new Conference(this);
        this.mConferenceType = LocalConferenceType.NONE;
        this.mOwnScreenShareStarted = false;
        this.mPositions = new HashMap<>();
        this.videoForwardingStrategyParameters = new VideoForwarding();
    }

    public ConferenceInformation(@NonNull String conferenceId) {
        this();
        // The id is set on the Conference, not kept here;
        // ConferenceInformationHolder.moveConference changes it in the same place.
        mConference.setConferenceId(conferenceId);
    }

    public @NonNull
    ParticipantPosition getPosition(@NonNull Participant participant) {
        return getPosition(participant.getId());
    }

    public @NonNull
    ParticipantPosition getPosition(@NonNull String participant) {
        // A missing id gives a new (0, 0) position that is not stored, so changing the returned
        // object has no effect; use setPosition to keep a value.
        ParticipantPosition position = mPositions.get(participant);
        if (null == position) {
            position = new ParticipantPosition(0d, 0d);
        }

        return position;
    }

    public void setPosition(@NonNull Participant participant, @NonNull ParticipantPosition point) {
        setPosition(participant.getId(), point);
    }

    public void setPosition(@NonNull String participantId, @NonNull ParticipantPosition point) {
        mPositions.put(participantId, point);
    }

    public @NonNull
    Conference getConference() {
        return mConference;
    }

    public void setConferenceType(@NonNull LocalConferenceType conferenceType) {
        mConferenceType = conferenceType;
    }

    public @NonNull
    LocalConferenceType getConferenceType() {
        return mConferenceType;
    }

    @Deprecated
    @DeprecatedSince("3.6")
    public @NonNull
    Map<String, String> getParticipantIdsCached() {
        return participantIdsCached;
    }

    @Deprecated
    @DeprecatedSince("3.6")
    public @NonNull
    List<Participant> getLastInvitationReceived() {
        return mLastInvitationReceived;
    }

    public void setConferenceState(@NonNull ConferenceStatus status) {
        this.state = status;
    }

    public @NonNull
    ConferenceStatus getConferenceState() {
        return this.state;
    }

    public void setRequestedOwnVideo(boolean value) {
        logger.d("setRequestedOwnVideo: "+value);
        mOwnVideoStarted = value;
    }

    public boolean isOwnVideoStarted() {
        logger.d("isOwnVideoStarted: "+mOwnVideoStarted);
        return mOwnVideoStarted;
    }

    public void setConferenceParticipantType(@NonNull ConferenceParticipantType participantType) {
        this.participantType = participantType;
        // The Conference model is updated as well, so the local participant's type there matches
        // this field.
        this.mConference.updateLocalParticipantType(participantType);
    }

    public ConferenceParticipantType getConferenceParticipantType() {
        return participantType;
    }

    public boolean isBroadcaster() {
        return ConferenceParticipantType.BROADCASTER.equals(this.participantType);
    }

    public boolean isListener() {
        return ConferenceParticipantType.LISTENER.equals(this.participantType);
    }

    public void setScreenShareOn(boolean value) {
        this.mOwnScreenShareStarted = value;
    }

    public boolean isScreenShareOn() {
        return this.mOwnScreenShareStarted;
    }

    public void setSpatialAudio(boolean enable) {
        spatialAudio = enable;
    }

    public boolean isSpatialAudio() {
        return spatialAudio;
    }

    public void participantsToConferenceParticipants(@Nullable List<RestParticipant> restParticipants, @NonNull ParticipantFactory factory) {
        if (null != restParticipants) {
            // Each external id is cached as a key that maps to itself; a repeated id just
            // overwrites its entry. A null list changes nothing, neither the cache nor the
            // participants.
            Map<String, String> cache = getParticipantIdsCached();
            for (RestParticipant participant : restParticipants) {
                cache.put(participant.getExternalId(), participant.getExternalId());
            }

            Conference conference = getConference();
            conference.updateRestParticipants(restParticipants, factory);
        }
    }

    public void setTelecomMode(boolean enable) {
        this.telecomMode = enable;
    }

    public boolean isTelecomMode() {
        return this.telecomMode;
    }

    public @NonNull
    MediaState getVideoState() {
        return videoState;
    }

    public @NonNull
    MediaState getAudioState() {
        return audioState;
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

    void setVideoState(@NonNull MediaState state, @NonNull EventBus bus) {
        MediaState previous = getVideoState();
        // The new state is stored even when it is unchanged; only the event is skipped then. For
        // example STOPPED then STARTED posts one VideoStateEvent, and a second STARTED posts none.
        videoState = state;

        if (!previous.equals(state)) {
            bus.post(new VideoStateEvent(getConference(), state));
        }
    }

    void setAudioState(@NonNull MediaState state, @NonNull EventBus bus) {
        MediaState previous = getAudioState();
        audioState = state;

        if (!previous.equals(state)) {
            bus.post(new AudioStateEvent(getConference(), state));
        }
    }

    public VideoForwarding getVideoForwarding() {
        return videoForwardingStrategyParameters;
    }

    public void setConferenceAccessToken(@Nullable AccessToken accessToken) {
        this.accessToken = accessToken;
        // A non-null token marks the conference as protected and a null one clears that flag.
        this.mConference.setProtected(null != accessToken);
    }

    public @NonNull
    Set<ConferencePermission> getConferencePermissions() {
        // With a token, the permissions are the authorities in its body; without one, every
        // ConferencePermission value is granted in a new set.
        if (null != accessToken) {
            return accessToken.getBody().getAuthorities();
        } else {
            return new HashSet<>(Arrays.asList(ConferencePermission.values()));
        }
    }

    void cleanConference(@NonNull EventBus bus) {
        // Each media state is set back to STOPPED through its setter, so an event is posted only
        // for a stream that was not already stopped. The LEFT status is set last, after all other
        // resets.
        mConference.cleanConference();
        setVideoState(MediaState.STOPPED, bus);
        setAudioState(MediaState.STOPPED, bus);
        mPositions.clear();
        setRequestedOwnVideo(false);
        setScreenShareOn(false);

        setConferenceState(ConferenceStatus.LEFT);
    }

    /**
     * Gives the REST proxy for klass, building the OkHttp client, then the Retrofit set, on first
     * use. Null is returned while the HTTP layer is not initialized or when the client or Retrofit
     * set cannot be built; nothing is cached on failure, so the next call tries again.
     */
    @Nullable
    <RETROFIT_SERVICE_KLASS> RETROFIT_SERVICE_KLASS getService(@NonNull CalvofenHttp http,
                                                               @NonNull Class<RETROFIT_SERVICE_KLASS> klass) {
        //http isn't ready yet
        if (!http.isInitialized()) {
            logger.d("get service returning null = http layer not ready");
            return null;
        }

        if (null == client) {
            // The supplier reads the accessToken field each time it runs, so a token set later
            // through setConferenceAccessToken is seen without rebuilding the client; with no
            // token it gives null.
            client = http.createClient(() -> Opt.of(accessToken).then(AccessToken::getTokenString).orNull());

            if (null == client) {
                logger.d("get service returning null = no client defined");
                return null;
            }
        }

        if (null == retrofits) {
            retrofits = http.createClientRetrofits(client);

            if (null == retrofits) {
                logger.d("get service returning null = no retrofit instances valid");
                return null;
            }

            // The telemetry proxy comes from the telemetry Retrofit instance and is cached here
            // once, while every other class is built from the restapi instance below.
            services.put(IRestApiTelemetry.class, retrofits.telemetry.create(IRestApiTelemetry.class));
        }

        if (services.containsKey(klass)) {
            Object object = services.get(klass);
            if (null != object) {
                // The cast is unchecked; it relies on each cached value having been created for
                // the class that is its key.
                return (RETROFIT_SERVICE_KLASS) object;
            }
        }

        Object object = retrofits.restapi.create(klass);
        services.put(klass, object);

        return (RETROFIT_SERVICE_KLASS) object;

    }
}
