/*
 * Sits between a stream source and a downstream StreamListener and replaces each camera stream
 * with a FakeMediaStream, so a participant can remain announced with audio only, and video can
 * come and go as the forwarded-video set changes. Two per-participant maps hold uplink-audio and
 * stopped-downlink state, and their combination sets each fake stream's audio flag. A third map
 * caches fake streams whose parent still has video, so a participant dropped from forwarding and
 * later re-forwarded can be announced again through onStreamAdded. Screen-share, ICE, error and
 * status callbacks pass straight through. onEvent only fires after register on an EventBus, and
 * onShutdown clears all three maps.
 */
package com.calvofen.sdk.media.stream;

import android.text.TextUtils;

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
     * Gates only the log helper; direct logger.d calls run regardless.
     */
    public static boolean STREAM_FAKE_LISTENER_LOG = false;
    @NonNull
    private final ConferenceService conferenceService;
    @NonNull
    private final SessionService sessionService;
    @NonNull
    private final Find<String,Participant> find;
    @NonNull
    private final StreamListener streamListener;
    /**
     * Keyed by participant id; true means that remote participant stopped its audio. A missing
     * entry reads as false, and the local participant is never written here.
     */
    @NonNull
    final private HashMap<String, Boolean> isAudioDownlinkDisabled = new HashMap<>();
    /**
     * A missing entry reads as false, so a participant with no update yet is treated as having no
     * audio.
     */
    @NonNull
    final private HashMap<String, Boolean> isAudioUplinkEnabled = new HashMap<>();
    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());

    /**
     * Holds only fake streams whose parent has video tracks; updateCache adds and evicts entries.
     */
    private final HashMap<String, FakeMediaStream> cacheMapForVideoForwarded = new HashMap<>();

    public FakeMediaStreamWrapper(
            @NonNull ConferenceService conferenceService,
            @NonNull SessionService sessionService,
            @NonNull Find<String,Participant> find,
            @NonNull StreamListener streamListener
    ) {
        this.conferenceService = conferenceService;
        this.sessionService = sessionService;
        this.find = find;
        this.streamListener = streamListener;
    }

    public boolean isReceiving(@NonNull Participant participant) {
        // Example: uplink true and downlink unset gives true; uplink true and downlink stopped
        // gives false.
        boolean stopped = Opt.of(isAudioDownlinkDisabled.get(participant.getId())).or(false);
        boolean audio = Opt.of(isAudioUplinkEnabled.get(participant.getId())).or(false);

        return (!stopped && audio);
    }

    public boolean isTransmitting(@NonNull Participant participant) {
        return Opt.of(isAudioUplinkEnabled.get(participant.getId())).or(false);
    }


    /**
     * The Participant is telling us it can send or not audio packets
     *
     * @param participant the participant itself
     * @param stopped is stopped audio
     */
    public void onParticipantUpdatedStoppedAudio(@NonNull Participant participant, boolean stopped) {
        log("onParticipantUpdatedStoppedAudio ", participant + " stopped =" + stopped);

        //for the local participant, the stopped state is handled as its uplink audio state
        String localParticipantId = sessionService.getParticipantId();
        // For the local participant the flag is inverted into uplink state: stopped true stores
        // audio false. A null local id sends every participant to the downlink branch.
        if (null != localParticipantId && localParticipantId.equals(participant.getId()) ) {
            onParticipantUpdated(participant, !stopped);
        } else {
            isAudioDownlinkDisabled.put(participant.getId(), stopped);
            onParticipantUpdatedForAudioOrStop(participant, isAudioEnabledFromCaches(participant));
        }
    }

    public void onParticipantUpdated(@NonNull Participant participant, boolean audio) {
        // Stores uplink state, then recomputes from both maps, so a stopped downlink still yields
        // has_audio false.
        isAudioUplinkEnabled.put(participant.getId(), audio);

        log("onParticipantUpdated ", participant + " audio =" + audio);
        onParticipantUpdatedForAudioOrStop(participant, isAudioEnabledFromCaches(participant));
    }

    /**
     * We have a stopped audio or a stopped audio, but because of the mix of
     * those logic, we have to take both into account for both function. The "has_audio" one
     * has the real truth
     *
     * @param participant the participant
     * @param has_audio   the stream is receiving audio or not
     */
    private void onParticipantUpdatedForAudioOrStop(@NonNull Participant participant, boolean has_audio) {
        MediaStream stream = participant.streamsHandler().getFirst(MediaStreamType.Camera);
        String id = Opt.of(participant.getId()).or("");

        log("onParticipantUpdatedForAudioOrStop", participant + " has_audio =" + has_audio);
        log("onParticipantUpdatedForAudioOrStop", "  -> " + stream);


        // A participant whose camera stream was removed after leaving forwarding can still be
        // found through the cache.
        if (null == stream && cacheMapForVideoForwarded.containsKey(id)) {
            stream = cacheMapForVideoForwarded.get(id);
            log("onParticipantUpdatedForAudioOrStop", "  -> recovered stream from cache " + stream);
        }

        if (null != stream) {
            // Camera streams that were never wrapped are left unchanged and produce no callback.
            if (!(stream instanceof FakeMediaStream)) return;
            FakeMediaStream fakeMediaStream = (FakeMediaStream) stream;
            // Only a change of the flag notifies; repeating the same state produces no callback.
            if (has_audio && !fakeMediaStream.audio()) {
                fakeMediaStream.set(true);
                streamListener.onStreamUpdated(id, stream);
            } else if (!has_audio && fakeMediaStream.audio()) {
                fakeMediaStream.set(false);

                // With audio now off, the gated video list decides: nothing visible means removed,
                // otherwise updated.
                if (fakeMediaStream.videoTracks().size() == 0) {
                    streamListener.onStreamRemoved(id);
                } else {
                    streamListener.onStreamUpdated(id, fakeMediaStream);
                }
            }
        } else {
            // With no stream and no audio there is nothing to announce.
            if(!has_audio) {
                log("onParticipantUpdatedForAudioOrStop", "No stream added : if we didn't return early, it would be creating a stream without any tracks");
                return;
            }

            String label = forceLabel(id, null, participant);
            log("onParticipantUpdatedForAudioOrStop", "  -> we create a new FakeMediaStream");
            // The new stream has no parent, so its audio comes from the one-null list; it joins
            // the participant's streams before the callback so later lookups in this class find
            // it.
            stream = new FakeMediaStream(id, label, null, has_audio, sessionService::getParticipantId, conferenceService::isVideoPossiblyEnabled);
            participant.streams()
                    .add(stream);

            streamListener.onStreamAdded(id, stream);
        }
    }

    /**
     * A new stream has been added
     *  ______________________          _____________________            _____________________
     * |                      |         |                     |          |  userMediaStream    |
     * |  previousFakeStream  |   <--   |   fakeMediaStream   |   <--   |  (libwebrtc side)   |
     * |______________________|         |_____________________|          |_____________________|
     *
     * @param peer participant id
     * @param stream camera mediastream
     */
    @Override
    public void onStreamAdded(@NonNull String peer, @NonNull MediaStream stream) {
        log("onStreamAdded", peer + " " + stream);

        Participant participant = find.find(peer);
        // A missing participant leaves mediaStream null and takes the branch that wraps the
        // incoming stream.
        MediaStream mediaStream = null != participant ? participant.streamsHandler().getFirst(MediaStreamType.Camera) : null;

        @Nullable FakeMediaStream fakeMediaStream = null;

        // The participant already holds a fake stream: a real incoming stream becomes its parent
        // and is reported downstream as an update, not an add.
        if (mediaStream instanceof FakeMediaStream) {
            //the stream is created inside Participant -> we update its info
            if (!(stream instanceof FakeMediaStream)) {
                fakeMediaStream = (FakeMediaStream) mediaStream;
                log("onStreamAdded", "  -> set stream " + stream);
                fakeMediaStream.set(stream);
            }
            // This checks the incoming stream's tracks, not the fake stream's gated ones.
            if (stream.audioTracks().size() > 0 || stream.videoTracks().size() > 0)
                streamListener.onStreamUpdated(peer, null != fakeMediaStream ? fakeMediaStream : stream);

        } else {
            // The participant holds no fake: an incoming fake is forwarded as is, a real one is
            // wrapped.
            if (stream instanceof FakeMediaStream) {
                fakeMediaStream = (FakeMediaStream) stream;
            } else {
                // The track count is only a default; known participants take the combined cache
                // state, so a stream with an audio track but no uplink entry gets audio false.
                boolean audio = stream.audioTracks().size() > 0;
                if(null != participant) {
                    audio = isAudioEnabledFromCaches(participant);
                }

                String label = forceLabel(peer, stream, participant);
                log("onStreamAdded", "  -> we create a new FakeMediaStream");
                fakeMediaStream = new FakeMediaStream(peer, label, stream, audio, sessionService::getParticipantId, conferenceService::isVideoPossiblyEnabled);
            }

            if (stream.audioTracks().size() > 0 || stream.videoTracks().size() > 0)
                streamListener.onStreamAdded(peer, fakeMediaStream);

            //the cache is only updated for streams already held by the participant
            fakeMediaStream = null;
        }

        if(null != fakeMediaStream) updateCache(peer, fakeMediaStream);
    }


    /**
     * A stream has been updated
     * @param peer peer id
     * @param stream new media stream
     */
    @Override
    public void onStreamUpdated(@NonNull String peer, @NonNull MediaStream stream) {
        Participant participant = find.find(peer);
        log("onStreamUpdated", peer + " " + stream);

        MediaStream mediaStream = null != participant ? participant.streamsHandler().getFirst(MediaStreamType.Camera) : null;
        MediaStream affectationStream = null;

        if (mediaStream instanceof FakeMediaStream) {
            FakeMediaStream fakeMediaStream;

            // An incoming fake replaces the held one in the callback and the cache; the held one
            // is not modified.
            if (stream instanceof FakeMediaStream) {
                fakeMediaStream = (FakeMediaStream) stream;
            } else {
                fakeMediaStream = (FakeMediaStream) mediaStream;
                log("onStreamUpdated", "  -> set stream " + stream);
                fakeMediaStream.set(stream);
            }

            affectationStream = fakeMediaStream;

            updateCache(peer, fakeMediaStream);
        } else {
            if (stream instanceof FakeMediaStream) {
                logger.d("onStreamUpdated: no override, the stream is already a fake media stream");
                affectationStream = stream;
            } else {
                logger.d("onStreamUpdated: the mediaStream is null, we need to wrap the new stream");
                boolean audio = stream.audioTracks().size() > 0;
                if(null != participant) {
                    audio = isAudioEnabledFromCaches(participant);
                }

                // The id and label come from the stream itself, not from the peer argument.
                String label =  forceLabel(stream.peerId(), stream, participant);
                log("onStreamUpdated", "  -> we create a new FakeMediaStream");
                affectationStream = new FakeMediaStream(stream.peerId(), label, stream, audio, sessionService::getParticipantId, conferenceService::isVideoPossiblyEnabled);
            }
        }

        // The decision uses the fake's gated accessors: with audio off and video not possible for
        // the peer, downstream sees a removal even though a real stream exists.
        if (affectationStream.audioTracks().size() > 0
                || affectationStream.videoTracks().size() > 0)
            streamListener.onStreamUpdated(peer, affectationStream);
        else streamListener.onStreamRemoved(peer);
    }

    @Override
    public void onStreamRemoved(@NonNull String peer) {
        // The public path drops the parent, since the real stream is gone.
        onStreamRemoved(peer, true);
    }

    /**
     * Passing false keeps the parent, so its video stays reachable for the cache while the peer is
     * not forwarded.
     */
    private void onStreamRemoved(@NonNull String peer, boolean removeInternalStream) {
        log("onStreamRemoved", peer);

        Participant participant = find.find(peer);
        MediaStream mediaStream = null != participant ? participant.streamsHandler().getFirst(MediaStreamType.Camera) : null;

        if(mediaStream instanceof FakeMediaStream) {
            FakeMediaStream fakeMediaStream = (FakeMediaStream)mediaStream;

            if(removeInternalStream) {
                //the real stream is gone, the underlying stream is unset
                log("oStreamRemoved", "  -> while unsetting the internal media stream");
                fakeMediaStream.set(null);
            } else {
                //there was a fake media stream
                log("oStreamRemoved", "  -> while keeping the internal media stream");
            }

            // A fake with audio on still exposes audio without a parent, so the participant stays
            // announced audio-only.
            if(fakeMediaStream.audio()) {
                streamListener.onStreamUpdated(peer, fakeMediaStream);
            } else {
                streamListener.onStreamRemoved(peer);
            }
        } else {
            //there was no fake media stream
            streamListener.onStreamRemoved(peer);
        }
    }

    @Override
    public void onScreenStreamAdded(@NonNull String peer, @NonNull MediaStream stream) {
        streamListener.onScreenStreamAdded(peer, stream);
    }

    @Override
    public void onScreenStreamRemoved(@NonNull String peer) {
        streamListener.onScreenStreamRemoved(peer);
    }

    public void onParticipantLeft(@NonNull Participant participant) {
        // Both states are dropped, so a returning participant starts with no audio until updated.
        isAudioDownlinkDisabled.remove(participant.getId());
        isAudioUplinkEnabled.remove(participant.getId());

        log("onParticipantLeft ", participant + " ");
    }

    public void onParticipantJoined(@NonNull Participant participant) {
        // Only the downlink state is reset; uplink state received before the join is kept.
        isAudioDownlinkDisabled.remove(participant.getId());
    }

    @Override
    public void onShutdown() {
        try {
            // The cache and maps are cleared before the downstream shutdown is forwarded.
            cacheMapForVideoForwarded.clear();
            isAudioDownlinkDisabled.clear();
            isAudioUplinkEnabled.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        streamListener.onShutdown();
    }

    @Override
    public void onIceCandidateDiscovered(@Nullable String peer, @NonNull SdpCandidate[] candidate) {
        streamListener.onIceCandidateDiscovered(peer, candidate);
    }

    @Override
    public void onPeerConnectionError(@Nullable String peer, @NonNull Throwable throwable) {
        streamListener.onPeerConnectionError(peer, throwable);
    }

    @Override
    public void onDvcError(@NonNull String peer, @NonNull String error) {
        streamListener.onDvcError(peer, error);
    }

    @Override
    public void onPeerConnectionStatusChanged(@NonNull String peer, @NonNull PeerConnection.PeerConnectionState peerConnectionState) {
        streamListener.onPeerConnectionStatusChanged(peer, peerConnectionState);
    }

    @Override
    public void onDnrStatusChanged(@NonNull String dnrStatus) {
        streamListener.onDnrStatusChanged(dnrStatus);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoForwardedChangedEvent event) {
        log("onEvent", event.conferenceId + " " + conferenceService.getConferenceId());
        // Events for any conference other than the current one are ignored.
        if (null != event.conferenceId && event.conferenceId.equals(conferenceService.getConferenceId())) {
            List<String> new_participants = Opt.of(event.videoForwardedId).or(new ArrayList<>());

            ConferenceInformation conferenceInformation = conferenceService.getConferenceInformation(event.conferenceId);
            VideoForwarding videoForwarding = conferenceInformation.getVideoForwarding();
            List<String> oldParticipants = videoForwarding.getVideoParticipants();

            List<String> participants_stream_new_video = new ArrayList<>();
            List<String> participants_stream_remove_video = new ArrayList<>();

            // The old and new lists are compared in both directions: old [A,B] and new [B,C] mark
            // A for removal and C as new, and leave B untouched.
            for (String old_participant : oldParticipants) {
                if (null == Map.find(new_participants, (value) -> null != value && value.equals(old_participant))) {
                    log("onEvent", old_participant + " is now out of the forwarded feature");
                    participants_stream_remove_video.add(old_participant);
                }
            }

            for (String new_participant : new_participants) {
                if (null == Map.find(oldParticipants, (value) -> null != value && value.equals(new_participant))) {
                    log("onEvent", new_participant + " is now forwarded");
                    participants_stream_new_video.add(new_participant);
                }
            }

            // The stored forwarded list is replaced before the per-participant callbacks below
            // run.
            videoForwarding.setVideoParticipants(event.videoForwardedId);

            logger.d("onEvent: new forwarded users" + Arrays.toString(videoForwarding.getVideoParticipants().toArray()));

            for (String event_participant : participants_stream_remove_video) {
                Participant participant = conferenceService.findParticipantById(event_participant);
                if (null != participant) {
                    MediaStream stream = participant.streamsHandler().getFirst(MediaStreamType.Camera);
                    String id = participant.getId();
                    if (null != id && null != stream) {
                        // Dropped participants that still show audio are re-reported as updates;
                        // FakeMediaStream's gated videoTracks decides what video they expose.
                        if (stream.audioTracks().size() > 0) {
                            log("onEvent", participant.getId() + " is stream updated " + stream);
                            onStreamUpdated(id, stream);
                        } else {
                            log("onEvent", participant.getId() + " is stream removed " + stream);
                            log("onEvent", "  -> but we keep the media stream inside it");

                            //the media stream is kept in the cache for when the participant is forwarded again
                            if(stream instanceof FakeMediaStream) {
                                log("onEvent", "  -> we update the stream cache because we'll want to keep it for later");
                                updateCache(id, (FakeMediaStream) stream);
                            }

                            onStreamRemoved(id, false);
                        }
                    }
                }
            }

            for (String event_participant : participants_stream_new_video) {
                Participant participant = conferenceService.findParticipantById(event_participant);
                if (null != participant) {
                    MediaStream stream = participant.streamsHandler().getFirst(MediaStreamType.Camera);
                    boolean wasStreamRecoveredFromCache = false;
                    String id = participant.getId();

                    if (null == id) {
                        continue;
                    }

                    // A newly forwarded participant whose camera stream was removed is recovered
                    // from the cache.
                    if (null == stream && cacheMapForVideoForwarded.containsKey(id)) {
                        stream = cacheMapForVideoForwarded.get(id);
                        wasStreamRecoveredFromCache = true;
                        log("onEvent", id + " stream found from cache? " + stream);
                    }

                    if (null != stream) {
                        // A cached stream was announced as removed, so it goes through
                        // onStreamAdded; a stream still held goes through onStreamUpdated.
                        if (wasStreamRecoveredFromCache) {
                            log("onEvent", id + " is stream added " + stream);
                            onStreamAdded(id, stream);
                        } else {
                            log("onEvent", id + " is stream updated " + stream);
                            onStreamUpdated(id, stream);
                        }
                    } else log("onEvent", id + " does not have a stream, continuing");
                }
            }
        }
    }

    public void register(EventBus eventBus) {
        try {
            // Checking first makes repeated calls harmless.
            if (!eventBus.isRegistered(this)) eventBus.register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregister(EventBus eventBus) {
        try {
            if (eventBus.isRegistered(this)) eventBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCache(@NonNull String peer, @NonNull FakeMediaStream fakeMediaStream) {
        // Uses the ungated tracks, so a stream whose video is only hidden stays cached as long as
        // its parent has video.
        if (fakeMediaStream.underlyingVideoTracks().size() > 0) {
            cacheMapForVideoForwarded.put(peer, fakeMediaStream);
        } else {
            cacheMapForVideoForwarded.remove(peer);
        }
    }

    private boolean isAudioEnabledFromCaches(Participant participant) {
        boolean stopped = Opt.of(isAudioDownlinkDisabled.get(participant.getId())).or(false);
        boolean audio = Opt.of(isAudioUplinkEnabled.get(participant.getId())).or(false);

        return (!stopped && audio);
    }

    private void log(@NonNull String action, @NonNull String text) {
        if (!STREAM_FAKE_LISTENER_LOG) {
            return;
        }

        logger.d(action + ": " + text);
    }


    @NonNull
    private String forceLabel(@NonNull String peerId, @Nullable MediaStream originalMediaStream,@Nullable Participant participant) {
        if (null != originalMediaStream) {
            // Only the local participant keeps the original stream's label, and only when it is
            // non-empty.
            if(Opt.of(participant).then(Participant::isLocal).or(false)) {
                String localLabel = originalMediaStream.label();
                if (!TextUtils.isEmpty(localLabel)) {
                    return localLabel;
                }
            }
        }

        // In an RTS listener conference the label is the bare peer id.
        if(Opt.of(conferenceService).then(ConferenceService::getCurrentConferenceInformation).then(ConferenceInformation::isRtsListener).or(false)){
            return peerId;
        }

        // Otherwise the id is prefixed, so peer "abc" gets "0_camera_abc".
        return "0_camera_" + peerId;
    }
}
