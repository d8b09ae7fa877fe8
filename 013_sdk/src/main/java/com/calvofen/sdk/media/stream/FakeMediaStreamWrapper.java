/*
 * Wraps each participant's camera stream in a FakeMediaStream before passing stream events on to a
 * downstream StreamListener. The stream's audio flag comes from two per-participant maps (audio
 * stopped, uplink enabled) rather than from its tracks. Stream callbacks resolve the participant
 * through find, merge an incoming real stream into an existing FakeMediaStream or wrap it in a new
 * one, and forward an add, update or remove depending on the tracks present. Participant state
 * calls update the maps and switch the fake stream's audio, creating or dropping it as needed.
 * After register, EventBus video-forwarding events compare the old and new forwarded ids and
 * replay stream updates, using a cache of fake streams that had real video.
 */
package com.calvofen.sdk.media.stream;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.stream.StreamListener;
import com.calvofen.sdk.events.v3.VideoForwardedChangedEvent;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.VideoForwarding;
import com.calvofen.sdk.utils.Find;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.PeerConnection;

public class FakeMediaStreamWrapper implements StreamListener {

    /**
     * Shared by every instance and checked on each call to log(); when false, only the direct
     * logger.d calls produce output.
     */
    public static boolean STREAM_FAKE_LISTENER_LOG = false;

    /**
     * This is true if a remote participant stopped their audio
     */
    @NonNull
    private final HashMap<String, Boolean> isAudioDownlinkDisabled = new HashMap<>();
    /**
     * This is true if the participant's audio uplink is enabled
     */
    @NonNull
    private final HashMap<String, Boolean> isAudioUplinkEnabled = new HashMap<>();

    /**
     * Supplies the conference id, conference information, participant lookup by id, and the
     * isVideoPossiblyEnabled check handed to every FakeMediaStream created here.
     */
    @NonNull
    private final ConferenceService conferenceService;
    @NonNull
    private final SessionService sessionService;
    @NonNull
    private final StreamListener streamListener;
    /**
     * Resolves participant ids in the stream callbacks; a null result is handled, and the
     * existing-stream lookup is skipped.
     */
    @NonNull
    private final Find<String, Participant> find;

    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    /**
     * Keyed by participant id; holds the last FakeMediaStream seen with underlying video tracks,
     * so onEvent can re-add a stream for a newly forwarded participant whose camera stream is
     * gone.
     */
    private final HashMap<String, FakeMediaStream> cacheMapForVideoForwarded = new HashMap<>();

    public FakeMediaStreamWrapper(@NonNull ConferenceService conferenceService,
                                  @NonNull SessionService sessionService,
                                  @NonNull Find<String, Participant> find,
                                  @NonNull StreamListener streamListener) {
        this.conferenceService = conferenceService;
        this.sessionService = sessionService;
        this.find = find;
        this.streamListener = streamListener;
    }

    /**
     * Same rule as isAudioEnabledFromCaches: a missing stopped entry counts as false and a missing
     * uplink entry counts as false. With no entries at all the result is false; with uplink true
     * and no stopped entry it is true.
     */
    public boolean isReceiving(@NonNull Participant participant){
        boolean is_stopped = Opt.of(isAudioDownlinkDisabled.get(participant.getId())).or(false);
        boolean is_unmuted_by_admin = Opt.of(isAudioUplinkEnabled.get(participant.getId())).or(false);
        return !is_stopped && is_unmuted_by_admin;
    }

    /**
     * Determines whether the audio uplink of this participant is enabled.
     */
    public boolean isTransmitting(@NonNull Participant participant){
        return Opt.of(isAudioUplinkEnabled.get(participant.getId())).or(false);
    }

    /**
     * Updates the stopped audio state of a participant.
     */
    public void onParticipantUpdatedStoppedAudio(@NonNull Participant participant, boolean stopped) {
        // The local participant's stop state is kept only in the uplink map, inverted, so
        // stopped=true stores uplink false; the downlink map is never written for the local id.
        String participantId = sessionService.getParticipantId();
        if (null != participantId && participantId.equals(participant.getId())) {
            /*
             * For the local participant, the stop is applied as the inverse of the audio uplink state
             * */
            onParticipantUpdated(participant, !stopped);
            return;
        }

        isAudioDownlinkDisabled.put(participant.getId(), stopped);
        //if the remote stopped, the audio is disabled
        onParticipantUpdatedForAudioOrStop(participant, isAudioEnabledFromCaches(participant));
    }

    /**
     * Updates the audio uplink state of a participant.
     *
     * @param audio       whether the audio uplink is enabled
     */
    public void onParticipantUpdated(@NonNull Participant participant, boolean audio) {
        //the admin state to disable the audio
        isAudioUplinkEnabled.put(participant.getId(), audio);

        //if it was enabled through the admin, the audio state is impacted by the audio stopped state (disabled in this case)
        onParticipantUpdatedForAudioOrStop(participant, isAudioEnabledFromCaches(participant));
    }

    /**
     * @param has_audio should the audio be enabled for this update
     */
    private void onParticipantUpdatedForAudioOrStop(@NonNull Participant participant, boolean has_audio) {
        // Only the first camera stream is considered, and a stream that is not a FakeMediaStream
        // is left untouched.
        MediaStream stream = participant.streamsHandler().getFirst(MediaStreamType.Camera);
        // A null id becomes an empty peer id, so listener calls always get a non-null string.
        String peerId = Opt.of(participant.getId()).or("");

        if (null != stream) {
            if (!(stream instanceof FakeMediaStream)) return;

            FakeMediaStream mediaStream = (FakeMediaStream) stream;
            // Acting only when the flag actually changes avoids sending duplicate notifications to
            // the downstream listener.
            if (has_audio && !mediaStream.audio()) {
                mediaStream.set(true);
                streamListener.onStreamUpdated(peerId, stream);
            } else if (!has_audio && mediaStream.audio()) {
                mediaStream.set(false);
                // Once audio is off and no video track is left, the stream has nothing to show, so
                // downstream is told it was removed instead of updated.
                if (mediaStream.videoTracks().size() == 0)
                    streamListener.onStreamRemoved(peerId);
                else
                    streamListener.onStreamUpdated(peerId, mediaStream);
            }
        } else if(!has_audio){
            //only created a stream if an audio is present
            //and if the audio is removed, there is nothing to do (the stream is already null)
            log("onParticipantUpdatedForAudioOrStop", "No stream added : if we didn't return early, it would be creating a stream without any tracks");
            return;
        } else {
            // Audio-only stream with no underlying stream; adding it to participant.streams() lets
            // later getFirst(Camera) calls find it and merge real media into it.
            stream = new FakeMediaStream(peerId, null, has_audio, sessionService::getParticipantId, conferenceService::isVideoPossiblyEnabled);
            participant.streams().add(stream);

            streamListener.onStreamAdded(peerId, stream);
        }
    }

    @Override
    public void onStreamAdded(@NonNull String participantId, @NonNull MediaStream stream) {
        log("onStreamAdded", participantId + " " + stream);
        // The participant may be unknown, in which case there is no existing stream and the
        // incoming one is wrapped.
        Participant participant = find.find(participantId);
        MediaStream found = null != participant ? participant.streamsHandler().getFirst(MediaStreamType.Camera) : null;
        FakeMediaStream mediaStream = null;

        // An existing fake stream means downstream already holds a stream for this id, so the new
        // media is merged into it and sent as an update rather than an add.
        if (found instanceof FakeMediaStream) {
            if (!(stream instanceof FakeMediaStream)) {
                //not a fake media stream, so we update the existing fake one with it
                mediaStream = (FakeMediaStream) found;
                mediaStream.set(stream);
            }

            // Checks the incoming stream's tracks, not the merged stream's; an empty incoming
            // stream causes no notification.
            if (stream.audioTracks().size() > 0 || stream.videoTracks().size() > 0) {
                //onStreamUpdated requires 1 audio or video track at least.
                streamListener.onStreamUpdated(participantId, null != mediaStream ? mediaStream : stream);
            }
        } else {
            // Already-fake streams pass through as they are; anything else gets a fresh wrapper.
            if (stream instanceof FakeMediaStream) {
                mediaStream = (FakeMediaStream) stream;
            } else {
                boolean audio = stream.audioTracks().size() > 0;

                /*state audio*/
                if (null != participant) {
                    // The cached audio state overrides track presence: a stream with an audio
                    // track from a participant with no uplink entry gets audio=false.
                    audio = isAudioEnabledFromCaches(participant);
                }

                mediaStream = new FakeMediaStream(participantId, stream, audio, sessionService::getParticipantId, conferenceService::isVideoPossiblyEnabled);
            }

            if (stream.audioTracks().size() > 0 || stream.videoTracks().size() > 0) {
                streamListener.onStreamAdded(participantId, mediaStream);
            }
            // Clearing the reference keeps the cache untouched for newly wrapped streams; only the
            // merge path above reaches updateCache.
            mediaStream = null;
        }

        if (null != mediaStream) {
            updateCache(participantId, mediaStream);
        }
    }

    @Override
    public void onStreamUpdated(@NonNull String participantId, @NonNull MediaStream stream) {
        Participant participant = find.find(participantId);

        log("onStreamUpdated", participantId + " " + stream);

        MediaStream found = null != participant ? participant.streamsHandler().getFirst(MediaStreamType.Camera) : null;
        // Same merge rule as onStreamAdded, but the cache is refreshed whether the incoming stream
        // was fake or merged, and the merged stream is what gets forwarded.
        if (found instanceof FakeMediaStream) {
            FakeMediaStream mediaStream = null;

            if (stream instanceof FakeMediaStream) {
                mediaStream = (FakeMediaStream) stream;
            } else {
                mediaStream = (FakeMediaStream) found;
                mediaStream.set(stream);
            }

            updateCache(participantId, mediaStream);
            stream = mediaStream;
        } else if (!(stream instanceof FakeMediaStream)) {
            logger.d("onStreamUpdated: the mediaStream is null, we need to wrap the new stream");
            boolean audio = stream.audioTracks().size() > 0;
            if (null != participant) {
                audio = isAudioEnabledFromCaches(participant);
            }

            stream = new FakeMediaStream(stream.peerId(), stream, audio, sessionService::getParticipantId, conferenceService::isVideoPossiblyEnabled);
        } else {
            this.logger.d("onStreamUpdated: no override, the stream is already a fake media stream");
        }

        // Tracks are checked on the resulting stream, so a merged fake stream with audio tracks
        // still counts as present.
        if (stream.audioTracks().size() <= 0 && stream.videoTracks().size() <= 0) {
            //remove the stream if no tracks are present
            streamListener.onStreamRemoved(participantId);
        } else {
            streamListener.onStreamUpdated(participantId, stream);
        }
    }

    @Override
    public void onStreamRemoved(@NonNull String participantId) {
        log("onStreamRemoved", participantId);

        Participant participant = find.find(participantId);
        MediaStream found = null != participant ? participant.streamsHandler().getFirst(MediaStreamType.Camera) : null;

        if (found instanceof FakeMediaStream) {
            FakeMediaStream mediaStream = (FakeMediaStream) found;
            // Detaching the underlying stream keeps the fake stream alive; if its audio flag is
            // still on, downstream keeps it as an audio-only stream through an update.
            mediaStream.set(null);
            if (mediaStream.audio()) {
                streamListener.onStreamUpdated(participantId, mediaStream);
            } else {
                streamListener.onStreamRemoved(participantId);
            }
        } else {
            streamListener.onStreamRemoved(participantId);
        }
    }

    @Override
    public void onScreenStreamAdded(@NonNull String participantId, @NonNull MediaStream stream) {
        streamListener.onScreenStreamAdded(participantId, stream);
    }

    @Override
    public void onScreenStreamRemoved(@NonNull String participantId) {
        streamListener.onScreenStreamRemoved(participantId);
    }

    /**
     * called when participant has left to remove left user from grid
     * <p>
     * the video forwarded cache is not cleared here
     *
     * @param participant left participant
     */
    public void onParticipantLeft(@NonNull Participant participant) {
        // Both maps are cleared first, so the forced false below is consistent with what later
        // queries would compute for this id.
        isAudioDownlinkDisabled.remove(participant.getId());
        isAudioUplinkEnabled.remove(participant.getId());

        // Forcing audio off removes a fake stream that has no video, and does nothing when the
        // participant has no camera stream.
        onParticipantUpdatedForAudioOrStop(participant, false);
    }

    public void onParticipantJoined(@NonNull Participant participant) {
        //when the user joins, we remove any existing isAudioDownlinkDisabled value
        //we assume they are started, because they are joining
        isAudioDownlinkDisabled.remove(participant.getId());
    }


    /**
     * Clear the caches of this wrapper and forward the shutdown.
     */
    @Override
    public void onShutdown() {

        // The downstream shutdown is forwarded even if clearing the maps throws.
        try {
            cacheMapForVideoForwarded.clear();
            isAudioDownlinkDisabled.clear();
            isAudioUplinkEnabled.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        streamListener.onShutdown();
    }

    @Override
    public void onIceCandidateDiscovered(@Nullable String callId, @NonNull SdpCandidate[] candidates) {
        streamListener.onIceCandidateDiscovered(callId, candidates);
    }

    @Override
    public void onPeerConnectionError(@Nullable String callId, @NonNull Throwable error) {
        streamListener.onPeerConnectionError(callId, error);
    }

    @Override
    public void onDvcError(@NonNull String callId, @NonNull String error) {
        streamListener.onDvcError(callId, error);
    }

    @Override
    public void onPeerConnectionStatusChanged(@NonNull String callId, @NonNull PeerConnection.PeerConnectionState status) {
        streamListener.onPeerConnectionStatusChanged(callId, status);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoForwardedChangedEvent event) {
        log("onEvent", event.conferenceId + " " + conferenceService.getConferenceId());
        // Events for other conferences, or with no conference id, are ignored.
        if (null == event.conferenceId) return;
        if (!event.conferenceId.equals(conferenceService.getConferenceId())) return;

        // A null forwarded list is treated as empty, so every previously forwarded participant is
        // marked for removal.
        List<String> new_participants = Opt.of(event.videoForwardedId).or(new ArrayList<String>());
        ConferenceInformation conference = conferenceService.getConferenceInformation(event.conferenceId);
        VideoForwarding videoForwarding = conference.getVideoForwarding();
        // Read before setVideoParticipants below overwrites it; after that the old and new lists
        // would match and no change would be found.
        List<String> oldParticipants = videoForwarding.getVideoParticipants();
        List<String> participants_stream_new_video = new ArrayList<>();
        List<String> participants_stream_remove_video = new ArrayList<>();

        // Two linear scans compute the difference; for example old [a,b] and new [b,c] put a in
        // the remove list and c in the new list, while b is left alone.
        for (String old_participant : oldParticipants) {
            String found = Map.find(new_participants, newId -> null != newId && newId.equals(old_participant));
            if (null == found) {
                //stop sending the video for this participant
                log("onEvent", old_participant + " is now out of the forwarded feature");
                participants_stream_remove_video.add(old_participant);
            }
        }

        for (String new_participant : new_participants) {
            String found = Map.find(oldParticipants, oldId -> null != oldId && oldId.equals(new_participant));
            if (null == found) {
                //start sending the video for this participant
                log("onEvent", new_participant + " is now forwarded");
                participants_stream_new_video.add(new_participant);
            }
        }

        // Stores the event's own list, which may be null, not the empty-list fallback used for the
        // comparison.
        videoForwarding.setVideoParticipants(event.videoForwardedId);

        logger.d("onEvent: new forwarded users" + Arrays.toString(videoForwarding.getVideoParticipants().toArray()));

        // Participants leaving forwarding are run back through this class's own onStreamUpdated so
        // their stream is re-evaluated; without audio tracks they are removed outright.
        for (String event_participant : participants_stream_remove_video) {
            Participant participant = conferenceService.findParticipantById(event_participant);
            if (null == participant) continue;

            MediaStream stream = participant.streamsHandler().getFirst(MediaStreamType.Camera);
            String id = participant.getId();
            if (null != id && null != stream) {
                if (stream.audioTracks().size() > 0) {
                    //onStreamUpdated will be called if at least audio tracks are present
                    log("onEvent", participant.getId() + " is stream updated " + stream);
                    onStreamUpdated(id, stream);
                } else {
                    //without audio tracks, the stream is removed
                    log("onEvent", participant.getId() + " is stream removed " + stream);
                    onStreamRemoved(id);
                }
            }
        }

        for (String event_participant : participants_stream_new_video) {
            Participant participant = conferenceService.findParticipantById(event_participant);
            if (null == participant) continue;

            boolean streamFromCache = false;
            MediaStream stream = participant.streamsHandler().getFirst(MediaStreamType.Camera);
            String id = participant.getId();
            if (null == id) continue;

            //handle the stream created from the cache if it is removed (and not created at this moment)
            if (null == stream && cacheMapForVideoForwarded.containsKey(id)) {
                //if the stream is not available at the moment, we try to take one from the cache
                stream = cacheMapForVideoForwarded.get(id);
                streamFromCache = true;
                log("onEvent", id + " stream found from cache? " + stream);
            }

            if (null == stream) {
                log("onEvent", id + " does not have a stream, continuing");
                continue;
            }

            // A stream taken from the cache is unknown downstream, so it must be added; a live
            // stream is already there and only needs an update.
            if (streamFromCache) {
                log("onEvent", id + " is stream added " + stream);
                onStreamAdded(id, stream);
            } else {
                log("onEvent", id + " is stream updated " + stream);
                onStreamUpdated(id, stream);
            }
        }
    }

    public void register(EventBus instance) {
        try {
            // The isRegistered checks let register and unregister be called repeatedly; any
            // EventBus exception is only printed.
            if (!instance.isRegistered(this)) {
                instance.register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregister(EventBus instance) {
        try {
            if (instance.isRegistered(this)) {
                instance.unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* internals */
    private void updateCache(@NonNull String peerId, @NonNull FakeMediaStream mediaStream) {
        // Uses the underlying video tracks, so a stream with real video is cached, and a stream
        // without it drops any stale cache entry for that id.
        if (mediaStream.underlyingVideoTracks().size() > 0)
            cacheMapForVideoForwarded.put(peerId, mediaStream);
        else
            cacheMapForVideoForwarded.remove(peerId);
    }

    /**
     *
     * @param participant the participant to check
     *
     * @return true if the cache values are of 1) audio downlink is not disabled && 2) uplink is enabled
     */
    private boolean isAudioEnabledFromCaches(Participant participant) {
        // True only when the participant is not marked as stopped and the uplink is explicitly
        // enabled; an id with no entries yields false.
        boolean is_stopped = Opt.of(isAudioDownlinkDisabled.get(participant.getId())).or(false);
        boolean is_unmuted_by_admin = Opt.of(isAudioUplinkEnabled.get(participant.getId())).or(false);
        return !is_stopped && is_unmuted_by_admin;
    }

    private void log(@NonNull String method, @NonNull String text) {
        // All log() output is gated by the static STREAM_FAKE_LISTENER_LOG flag.
        if (!STREAM_FAKE_LISTENER_LOG) return;

        logger.d(method + ": " + text);
    }
}
