// Stand-in for the maker's native media engine (the base of the SDK's MediaSDK). It keeps one peer connection per
// peer key, answers offers and makes offers as SDP texts written from the local tracks (no network, no codec),
// reports ICE candidates, connection states and the streams each remote description carries, captures the local
// microphone and cameras through the platform, and keeps the audio settings (mute, capture mode, noise reduction,
// comfort noise, volumes). Levels and statistics are read from these live objects.
//
// Remote streams are read from the "a=msid:<stream id> <track id>" lines of the sections the remote side sends on;
// a stream id "<n>_camera_<participant id>" or "<n>_screenshare_<participant id>" names its participant and type,
// any other stream id is taken as the participant id of a camera stream. The local streams are announced under
// the first peer key with the ids "0_camera_<peer>" and "0_screenshare_<peer>".
package com.calvofen.android.media;

import android.content.Context;

import com.calvofen.android.media.capture.audio.AudioCapture;
import com.calvofen.android.media.client.DvcClientDump;
import com.calvofen.android.media.errors.CreateAnswerError;
import com.calvofen.android.media.errors.CreateOfferError;
import com.calvofen.android.media.errors.DvcError;
import com.calvofen.android.media.errors.IceCandidateError;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.errors.MediaStreamError;
import com.calvofen.android.media.stream.AudioTrack;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.stream.StreamListener;
import com.calvofen.android.media.stream.VideoTrack;
import com.calvofen.android.media.utils.ComfortNoiseLevel;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.android.media.utils.PeerConnectionState;
import com.calvofen.android.media.utils.VideoCapturerBundle;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.promise.Promise;
import com.calvofen.promise.PromiseQueue;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.stats.LocalStats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MediaEngine {
    private static final Pattern STREAM_ID = Pattern.compile("^\\d+_(camera|screenshare)_(.+)$");
    private static final int AUDIO_BITRATE = 32000;
    private static final int REMOTE_VIDEO_BITRATE = 500000;

    protected StreamListener streamListener;
    protected final PromiseQueue mQueue = new PromiseQueue();

    private final MediaEngineEnvironment environment;
    private final VideoCapturerProvider videoCapturerProvider;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "media-engine-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong handles = new AtomicLong();
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    private final Map<String, Boolean> mutedPeers = new ConcurrentHashMap<>();
    private final Map<String, Long> localTrackStarts = new HashMap<>();
    private final Peer.LocalMedia local = new Peer.LocalMedia();
    private final AudioCapture audioCapture = new AudioCapture();

    private boolean dolbyVoice;
    private boolean initialized;
    private boolean stopped;
    private boolean released;
    private EglBase eglBase;

    private volatile boolean muted;
    private volatile boolean outputMuted;
    private volatile boolean transparentMode;
    private volatile boolean dnrEnabled;
    private volatile float outputVolume = 1f;
    private volatile ComfortNoiseLevel comfortNoiseLevel = ComfortNoiseLevel.DEFAULT;

    private LocalAudioCapture capture;
    private VideoCapturerBundle cameraBundle;
    private VideoCapturer screenCapturer;
    private int screenWidth;
    private int screenHeight;
    private int screenFrameRate;

    private String localPeer;
    private MediaStream localStream;
    private MediaStream localScreenStream;
    private boolean localAnnounced;

    public MediaEngine(MediaEngineEnvironment environment, Context context, VideoCapturerProvider videoCapturerProvider,
                       StreamListener streamListener, boolean isDolbyVoice) {
        this.environment = environment;
        this.videoCapturerProvider = videoCapturerProvider;
        this.streamListener = streamListener;
        this.dolbyVoice = isDolbyVoice;
    }

    //region callbacks to the subclass

    public abstract void onSessionCreated(String peer, String type, String sdp);

    public abstract void onIceCandidateDiscovered(String peer, SdpCandidate[] candidates);

    public abstract void onIceGatheringComplete(String peer);

    /**
     * Told when start() created a new EGL base after stop() released the previous one.
     */
    protected void onEglBaseRecreated(EglBase eglBase) {
    }

    //endregion

    //region life cycle

    public Promise<Boolean> init(boolean isDolbyVoice, boolean hasVideo, boolean hasAudio) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            synchronized (lock) {
                if (released) throw new MediaEngineException("The media engine is released");
                if (!environment.isInitialized()) throw new MediaEngineException("The media engine environment is not initialized");
                dolbyVoice = isDolbyVoice;
                if (!initialized) {
                    eglBase = new EglBase();
                    initialized = true;
                }
                stopped = false;
            }
            environment.log(false, "init dolbyVoice=" + isDolbyVoice + " video=" + hasVideo + " audio=" + hasAudio);
            if (hasAudio) startAudio();
            solver.resolve(true);
        });
    }

    /**
     * Starts the engine again after stop(), with a new EGL base.
     *
     * @return false once the engine is released
     */
    public boolean start(boolean isDolbyVoice, boolean hasVideo, boolean hasAudio) {
        EglBase recreated = null;
        synchronized (lock) {
            if (released) return false;
            dolbyVoice = isDolbyVoice;
            stopped = false;
            if (null == eglBase) {
                eglBase = new EglBase();
                recreated = eglBase;
            }
        }
        if (null != recreated) onEglBaseRecreated(recreated);
        if (hasAudio) {
            try {
                startAudio();
            } catch (MediaEngineException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the peer connections and stops every capture.
     */
    public boolean stop() {
        synchronized (lock) {
            if (stopped || released) return true;
            closePeers();
            stopLocalAudio();
            stopVideo();
            stopScreenCapturer();
            if (null != eglBase) eglBase.release();
            eglBase = null;
            stopped = true;
        }
        environment.log(false, "stop");
        post(() -> streamListener.onShutdown());
        return true;
    }

    public Promise<Boolean> release() {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            stop();
            synchronized (lock) {
                released = true;
            }
            signaling.shutdown();
            solver.resolve(true);
        });
    }

    public boolean isStopped() {
        synchronized (lock) {
            return stopped || released;
        }
    }

    public EglBase getEglBase() {
        synchronized (lock) {
            return eglBase;
        }
    }

    //endregion

    //region peer connections

    public void managePeerConnection(String peer, PeerConnection.RTCConfiguration configuration,
                                     PeerConnectionState status) throws MediaEngineException {
        synchronized (lock) {
            checkUsable();
            Peer existing = peers.get(peer);
            if (null != existing && PeerConnectionState.CLOSE.equals(status)) {
                close(existing);
                existing = null;
            }
            if (null == existing) {
                peers.put(peer, new Peer(peer, configuration, random));
                if (null == localPeer) localPeer = peer;
                environment.log(false, "peer " + peer + " created");
            } else {
                existing.configuration = configuration;
                if (PeerConnectionState.RESTART.equals(status)) existing.restartIce(random);
            }
        }
    }

    /**
     * Applies a remote offer or answer and announces the streams it adds, changes or drops.
     *
     * @return null when applied, else why it was refused
     */
    public String setRemoteDescription(String peer, long reconnectToken, String type, String sdp) {
        synchronized (lock) {
            if (stopped || released) return "The media engine is stopped";
            Peer connection = peers.get(peer);
            if (null == connection) return "No peer connection for " + peer;
            Sdp description;
            try {
                description = Sdp.parse(sdp);
            } catch (IllegalArgumentException e) {
                return "Failed to parse SessionDescription. " + e.getMessage();
            }
            boolean answer = "answer".equalsIgnoreCase(type);
            if ("offer".equalsIgnoreCase(type)) {
                if (Peer.Signaling.HAVE_LOCAL_OFFER == connection.signaling) return "Called in wrong state: have-local-offer";
                connection.signaling = Peer.Signaling.HAVE_REMOTE_OFFER;
            } else if (answer) {
                if (Peer.Signaling.HAVE_LOCAL_OFFER != connection.signaling) return "Called in wrong state: " + connection.signaling;
                connection.signaling = Peer.Signaling.STABLE;
            } else {
                return "Unknown SDP type: " + type;
            }
            connection.remote = description;
            connection.reconnectToken = reconnectToken;
            updateRemoteStreams(connection);
            if (answer) connect(connection);
        }
        return null;
    }

    public boolean setPeerCandidate(String peer, String sdpMid, int sdpMLineIndex, String sdp) {
        synchronized (lock) {
            Peer connection = peers.get(peer);
            if (null != connection && null != connection.remote && null != sdp && sdp.contains("candidate")) {
                // This stub only stores remote candidates, so they never drive connectivity checks
                // and the connection state does not depend on them; it takes any text that
                // contains "candidate". WebRTC's addIceCandidate feeds each candidate into its ICE
                // checks.
                connection.remoteCandidates.add(new SdpCandidate(sdpMid, sdpMLineIndex, sdp));
                return true;
            }
        }
        IceCandidateError error = new IceCandidateError("Refused ICE candidate for peer " + peer + ": " + sdp);
        post(() -> streamListener.onPeerConnectionError(peer, error));
        return false;
    }

    /**
     * Makes the answer to the remote offer; onSessionCreated then gets it, followed by the ICE candidates.
     */
    public void createAnswer(String peer) throws MediaEngineException {
        Peer connection;
        String answer;
        synchronized (lock) {
            checkUsable();
            connection = peers.get(peer);
            if (null == connection) throw new CreateAnswerError("No peer connection for " + peer);
            if (Peer.Signaling.HAVE_REMOTE_OFFER != connection.signaling)
                throw new CreateAnswerError("Called in wrong state: " + connection.signaling);
            answer = connection.answer(local);
            connection.signaling = Peer.Signaling.STABLE;
        }
        environment.log(true, "peer " + peer + " answer " + answer);
        post(() -> onSessionCreated(peer, "answer", answer));
        gather(connection);
        synchronized (lock) {
            connect(connection);
        }
    }

    /**
     * Makes an offer; onSessionCreated then gets it, followed by the ICE candidates. The connection is established
     * once the remote answer is set.
     */
    public void createOffer(String peer, boolean receiveAudio, boolean receiveVideo, boolean iceRestart) throws MediaEngineException {
        Peer connection;
        String offer;
        synchronized (lock) {
            checkUsable();
            connection = peers.get(peer);
            if (null == connection) throw new CreateOfferError("No peer connection for " + peer);
            if (Peer.Signaling.HAVE_REMOTE_OFFER == connection.signaling)
                throw new CreateOfferError("Called in wrong state: " + connection.signaling);
            if (iceRestart) connection.restartIce(random);
            offer = connection.offer(receiveAudio, receiveVideo, local);
            connection.signaling = Peer.Signaling.HAVE_LOCAL_OFFER;
        }
        environment.log(true, "peer " + peer + " offer " + offer);
        post(() -> onSessionCreated(peer, "offer", offer));
        gather(connection);
    }

    public void closePeerConnection() throws MediaEngineException {
        synchronized (lock) {
            if (released) throw new MediaEngineException("The media engine is released");
            closePeers();
        }
    }

    /**
     * Announces the local stream (microphone and camera) and screen stream, or their changes, once a peer
     * connection exists.
     */
    public void checkMasterStream() {
        synchronized (lock) {
            syncLocalStreams();
        }
    }

    //endregion

    //region local audio

    public void startAudio() throws MediaEngineException {
        synchronized (lock) {
            checkUsable();
            if (null != local.audio) return;
            AudioTrack track = new AudioTrack("audio_" + handles.incrementAndGet());
            addLocalTrack(track.id());
            local.audio = track;
            capture = new LocalAudioCapture(environment, track, this);
            capture.start();
            syncLocalStreams();
        }
        environment.log(false, "audio started");
    }

    public void stopAudio() throws MediaEngineException {
        synchronized (lock) {
            if (released) throw new MediaEngineException("The media engine is released");
            stopLocalAudio();
            syncLocalStreams();
        }
    }

    public void mute() throws MediaEngineException {
        checkUsable();
        muted = true;
    }

    public void unMute() throws MediaEngineException {
        checkUsable();
        muted = false;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Stops playing the audio of a remote participant (its level then reads 0).
     */
    public void mute(String peer) {
        mutedPeers.put(peer, true);
    }

    public void unMute(String peer) {
        mutedPeers.remove(peer);
    }

    public boolean isMuted(String peer) {
        return Boolean.TRUE.equals(mutedPeers.get(peer));
    }

    public boolean muteOutput(boolean mute) {
        outputMuted = mute;
        return true;
    }

    public boolean isOutputMuted() {
        return outputMuted;
    }

    public void setTransparentMode(boolean transparent) {
        transparentMode = transparent;
    }

    public boolean isTransparentMode() {
        return transparentMode;
    }

    public AudioCapture getAudioCapture() {
        return audioCapture;
    }

    public void setComfortNoiseLevel(ComfortNoiseLevel level) throws MediaEngineException {
        checkUsable();
        if (null == level) throw new MediaEngineException("A comfort noise level is required");
        comfortNoiseLevel = level;
    }

    public ComfortNoiseLevel getComfortNoiseLevel() {
        return comfortNoiseLevel;
    }

    /**
     * Dolby noise reduction: enabled as asked, running only in a Dolby Voice session with the microphone on.
     */
    public void setDNRMode(boolean enabled) throws MediaEngineException {
        checkUsable();
        dnrEnabled = enabled;
        String status = dolbyVoice ? (enabled ? "Enabled" : "Disabled") : "Not configured";
        post(() -> streamListener.onDnrStatusChanged(status));
    }

    public boolean isDNREnabled() {
        return dnrEnabled;
    }

    public boolean isDNRRunning() throws MediaEngineException {
        synchronized (lock) {
            checkUsable();
            return dnrEnabled && dolbyVoice && null != local.audio;
        }
    }

    /**
     * Sets the playout volume of every audio track a participant sends.
     *
     * @return false when the participant has no audio track here or the volume is refused
     */
    public boolean setVolume(String peer, float volume) throws MediaEngineException {
        synchronized (lock) {
            checkUsable();
            boolean found = false;
            boolean set = true;
            for (Peer connection : peers.values()) {
                for (MediaStream stream : connection.remoteStreams.values()) {
                    if (!stream.peerId().equals(peer) || stream.audioTracks().isEmpty()) continue;
                    found = true;
                    set &= stream.setVolume(volume);
                }
            }
            return found && set;
        }
    }

    /**
     * @return false when the volume is not between 0 and 1
     */
    public boolean setOutputVolume(float volume) throws MediaEngineException {
        checkUsable();
        if (volume < 0f || volume > 1f) return false;
        outputVolume = volume;
        return true;
    }

    /**
     * Puts the audio level of every remote participant heard into the map.
     */
    public Promise<Boolean> fetchTalkingLevels(ConcurrentHashMap<String, Float> levels) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            synchronized (lock) {
                for (Peer connection : peers.values()) {
                    for (MediaStream stream : connection.remoteStreams.values()) {
                        if (stream.audioTracks().isEmpty()) continue;
                        double level = 0;
                        if (!outputMuted && !isMuted(stream.peerId())) {
                            for (AudioTrack track : stream.audioTracks()) level = Math.max(level, track.level());
                        }
                        levels.put(stream.peerId(), (float) level);
                    }
                }
            }
            solver.resolve(true);
        });
    }

    /**
     * @return the level of the local microphone, 0 when muted or off
     */
    public Promise<Double> fetchTalkingLevel() {
        return new Promise<>((PromiseSolver<Double>) solver -> {
            AudioTrack track;
            synchronized (lock) {
                track = local.audio;
            }
            solver.resolve(muted || null == track ? 0d : track.level());
        });
    }

    /**
     * The Dolby Voice alarms: connectivity from the peer connection states, capture from the microphone.
     */
    public HashMap<DvcAlarm, DvcSeverity> getAlarmsStatus() {
        HashMap<DvcAlarm, DvcSeverity> alarms = new HashMap<>();
        synchronized (lock) {
            if (!dolbyVoice) return alarms;
            DvcSeverity connectivity = DvcSeverity.UNKNOWN;
            for (Peer connection : peers.values()) {
                DvcSeverity severity;
                switch (connection.state) {
                    case CONNECTED:
                        severity = DvcSeverity.GREEN;
                        break;
                    case FAILED:
                        severity = DvcSeverity.RED;
                        break;
                    default:
                        severity = DvcSeverity.AMBER;
                        break;
                }
                if (severity.ordinal() > connectivity.ordinal()) connectivity = severity;
            }
            alarms.put(DvcAlarm.CONNECTIVITY, connectivity);
            if (null != local.audio)
                alarms.put(DvcAlarm.CAPTURE, capture.isRunning() ? DvcSeverity.GREEN : DvcSeverity.RED);
        }
        return alarms;
    }

    /**
     * The Dolby Voice client's state: audio settings, microphone level and connections.
     *
     * @return null outside a Dolby Voice session
     */
    public JSONObject getDvcStats() {
        synchronized (lock) {
            if (!dolbyVoice) return null;
            int connected = 0;
            for (Peer connection : peers.values()) {
                if (PeerConnection.PeerConnectionState.CONNECTED == connection.state) connected++;
            }
            try {
                return new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("captureMode", String.valueOf(audioCapture.get().getMode()))
                        .put("noiseReduction", String.valueOf(audioCapture.get().getNoiseReduction()))
                        .put("voiceFont", String.valueOf(audioCapture.get().getVoiceFont()))
                        .put("comfortNoiseLevel", comfortNoiseLevel.name())
                        .put("dnr", dnrEnabled)
                        .put("muted", muted)
                        .put("outputMuted", outputMuted)
                        .put("outputVolume", outputVolume)
                        .put("inputLevel", null == local.audio || muted ? 0 : local.audio.level())
                        .put("peers", peers.size())
                        .put("connectedPeers", connected);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Promise<DvcClientDump> createDvcClientDump() {
        return new Promise<>((PromiseSolver<DvcClientDump>) solver -> {
            StringBuilder dump = new StringBuilder();
            synchronized (lock) {
                if (!dolbyVoice) throw new DvcError("No Dolby Voice session to dump");
                dump.append("capture=").append(audioCapture.get()).append(" comfortNoise=").append(comfortNoiseLevel)
                        .append(" dnr=").append(dnrEnabled).append(" muted=").append(muted)
                        .append(" outputVolume=").append(outputVolume).append('\n')
                        .append("local audio=").append(local.audio).append(" camera=").append(local.camera)
                        .append(" screen=").append(local.screen).append('\n');
                for (Peer connection : peers.values()) {
                    dump.append("peer ").append(connection.id).append(' ').append(connection.state).append(' ')
                            .append(connection.signaling).append(" token=").append(connection.reconnectToken)
                            .append(" streams=").append(connection.remoteStreams.values()).append('\n');
                }
            }
            solver.resolve(new DvcClientDump(ByteBuffer.wrap(dump.toString().getBytes(StandardCharsets.UTF_8))));
        });
    }

    //endregion

    //region video

    /**
     * Opens the camera through the capturer provider and adds its track to the local stream.
     */
    public void startVideo(String cameraName) throws MediaEngineException {
        synchronized (lock) {
            checkUsable();
            if (null != local.camera) return;
            VideoCapturerBundle bundle = videoCapturerProvider.createVideoCapturer(cameraName);
            if (null == bundle || null == bundle.videoCapturer)
                throw new MediaStreamError("No capturer for the camera " + cameraName);
            try {
                bundle.videoCapturer.startCapture(bundle.width, bundle.height, bundle.frameRate);
            } catch (RuntimeException e) {
                videoCapturerProvider.onVideoCapturerDisposed(bundle.videoCapturer);
                throw new MediaStreamError("The camera " + cameraName + " did not start: " + e.getMessage());
            }
            cameraBundle = bundle;
            VideoTrack track = new VideoTrack("video_" + handles.incrementAndGet());
            addLocalTrack(track.id());
            local.camera = track;
            syncLocalStreams();
        }
    }

    public void stopVideo() {
        synchronized (lock) {
            if (null == cameraBundle) return;
            VideoCapturer capturer = cameraBundle.videoCapturer;
            capturer.stopCapture();
            capturer.dispose();
            videoCapturerProvider.onVideoCapturerDisposed(capturer);
            localTrackStarts.remove(local.camera.id());
            local.camera = null;
            cameraBundle = null;
            syncLocalStreams();
        }
    }

    /**
     * @return false when the capturer is missing, refuses to start or the engine is stopped
     */
    public boolean startScreenCapturer(VideoCapturer capturer, int width, int height, int frameRate) {
        synchronized (lock) {
            if (null == capturer || stopped || released) return false;
            stopScreenCapturer();
            try {
                capturer.startCapture(width, height, frameRate);
            } catch (RuntimeException e) {
                return false;
            }
            screenCapturer = capturer;
            screenWidth = width;
            screenHeight = height;
            screenFrameRate = frameRate;
            VideoTrack track = new VideoTrack("screen_" + handles.incrementAndGet());
            addLocalTrack(track.id());
            local.screen = track;
            syncLocalStreams();
            return true;
        }
    }

    public void stopScreenCapturer() {
        synchronized (lock) {
            if (null == screenCapturer) return;
            screenCapturer.stopCapture();
            screenCapturer.dispose();
            screenCapturer = null;
            localTrackStarts.remove(local.screen.id());
            local.screen = null;
            syncLocalStreams();
        }
    }

    /**
     * Attaches the sink to the first video track of the stream.
     */
    public boolean attachMediaStream(VideoSink sink, MediaStream stream) {
        List<VideoTrack> tracks = stream.videoTracks();
        if (null == sink || tracks.isEmpty()) return false;
        tracks.get(0).addSink(sink);
        return true;
    }

    public boolean unattachMediaStream(VideoSink sink, MediaStream stream) {
        boolean removed = false;
        for (VideoTrack track : stream.videoTracks()) removed |= track.removeSink(sink);
        return removed;
    }

    //endregion

    //region statistics

    /**
     * The statistics report of the peer connection: its local tracks (outbound-rtp, media-source), the remote
     * tracks (inbound-rtp) and the candidate pair, with the byte and packet counts since each started.
     *
     * @return null when there is no connection for this peer
     */
    public LocalStats getLocalStats(String peer) {
        synchronized (lock) {
            Peer connection = peers.get(peer);
            if (null == connection) return null;
            long now = System.currentTimeMillis();
            JSONArray report = new JSONArray();
            long sent = 0;
            long received = 0;
            try {
                if (null != local.audio)
                    sent += outbound(report, connection, local.audio.id(), "audio", AUDIO_BITRATE, 0, 0, 0, local.audio.level(), now);
                if (null != local.camera)
                    sent += outbound(report, connection, local.camera.id(), "video", 0, cameraBundle.width, cameraBundle.height, cameraBundle.frameRate, 0, now);
                if (null != local.screen)
                    sent += outbound(report, connection, local.screen.id(), "video", 0, screenWidth, screenHeight, screenFrameRate, 0, now);
                for (MediaStream stream : connection.remoteStreams.values()) {
                    for (AudioTrack track : stream.audioTracks())
                        received += inbound(report, connection, track.id(), "audio", AUDIO_BITRATE, track.level(), now);
                    for (VideoTrack track : stream.videoTracks())
                        received += inbound(report, connection, track.id(), "video", REMOTE_VIDEO_BITRATE, 0, now);
                }
                JSONObject pair = stat("candidate-pair", "CP" + connection.ufrag, now)
                        .put("nominated", PeerConnection.PeerConnectionState.CONNECTED == connection.state)
                        .put("state", PeerConnection.PeerConnectionState.CONNECTED == connection.state ? "succeeded" : "in-progress")
                        .put("localCandidateId", "LC" + connection.ufrag)
                        .put("remoteCandidateId", connection.remoteCandidates.isEmpty() ? "" : "RC" + connection.remoteCandidates.get(0).sdp.hashCode())
                        .put("bytesSent", sent)
                        .put("bytesReceived", received);
                report.put(pair);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return new LocalStats(peer, report);
        }
    }

    private long outbound(JSONArray report, Peer connection, String trackId, String kind, int bitrate, int width,
                          int height, int frameRate, double level, long now) throws JSONException {
        int ssrc = local.ssrcs.get(trackId);
        double seconds = seconds(connection, localTrackStarts.get(trackId), now);
        if ("video".equals(kind)) bitrate = (int) (width * height * frameRate * 0.1);
        // Sent bytes are not counted here but derived from elapsed seconds times a nominal
        // bitrate: 32 kbit/s for audio, and a tenth of a bit per pixel per frame for video. WebRTC
        // statistics count the RTP actually sent. For example, 10 s of 640x480 at 30 fps gives
        // 921600 bit/s and 1152000 bytes, which packets() turns into 960 packets. Audio packets
        // are one per 20 ms, so the same 10 s give 500.
        long bytes = (long) (seconds * bitrate / 8);
        JSONObject rtp = stat("outbound-rtp", "OT" + ssrc, now).put("kind", kind).put("ssrc", ssrc)
                .put("mediaSourceId", "MS" + ssrc).put("bytesSent", bytes).put("packetsSent", packets(kind, bytes, seconds));
        JSONObject source = stat("media-source", "MS" + ssrc, now).put("kind", kind).put("trackIdentifier", trackId);
        if ("video".equals(kind)) {
            long frames = (long) (seconds * frameRate);
            rtp.put("frameWidth", width).put("frameHeight", height).put("framesSent", frames);
            source.put("width", width).put("height", height).put("framesPerSecond", frameRate);
        } else {
            source.put("audioLevel", level).put("totalAudioEnergy", level * level * seconds).put("totalSamplesDuration", seconds);
        }
        report.put(rtp).put(source);
        return bytes;
    }

    private long inbound(JSONArray report, Peer connection, String trackId, String kind, int bitrate, double level,
                         long now) throws JSONException {
        double seconds = seconds(connection, connection.remoteTrackStarts.get(trackId), now);
        long bytes = (long) (seconds * bitrate / 8);
        // Received bytes follow the same time-times-bitrate rule, with remote video fixed at 500
        // kbit/s, and packetsLost and jitter are always 0. In WebRTC, inbound-rtp statistics
        // measure all of these from the packets that actually arrive.
        JSONObject rtp = stat("inbound-rtp", "IT" + trackId, now).put("kind", kind).put("trackIdentifier", trackId)
                .put("bytesReceived", bytes).put("packetsReceived", packets(kind, bytes, seconds))
                .put("packetsLost", 0).put("jitter", 0);
        if ("audio".equals(kind)) rtp.put("audioLevel", level).put("totalSamplesDuration", seconds);
        report.put(rtp);
        return bytes;
    }

    private static JSONObject stat(String type, String id, long now) throws JSONException {
        return new JSONObject().put("type", type).put("id", id).put("timestamp", now);
    }

    /**
     * Seconds the track has been flowing on the connection: from when both were up, 0 before the connection is.
     */
    private static double seconds(Peer connection, Long trackStart, long now) {
        if (0 == connection.connectedAt || null == trackStart) return 0;
        return Math.max(0, now - Math.max(connection.connectedAt, trackStart)) / 1000d;
    }

    private static long packets(String kind, long bytes, double seconds) {
        return "audio".equals(kind) ? (long) (seconds * 50) : (bytes + 1199) / 1200;
    }

    //endregion

    //region internals

    private void checkUsable() throws MediaEngineException {
        if (released) throw new MediaEngineException("The media engine is released");
        if (stopped) throw new MediaEngineException("The media engine is stopped");
    }

    private void post(Runnable runnable) {
        try {
            signaling.execute(runnable);
        } catch (RejectedExecutionException ignored) {
            // released: nobody listens any more
        }
    }

    private void addLocalTrack(String trackId) {
        local.ssrcs.put(trackId, random.nextInt(Integer.MAX_VALUE));
        localTrackStarts.put(trackId, System.currentTimeMillis());
    }

    private void stopLocalAudio() {
        if (null == local.audio) return;
        capture.stop();
        capture = null;
        localTrackStarts.remove(local.audio.id());
        local.audio = null;
    }

    private void gather(Peer connection) {
        // This stub reports a single candidate and then ends gathering at once. A WebRTC peer
        // connection gathers candidates from its network interfaces and from any configured STUN
        // or TURN servers, and reports each one as it is found.
        SdpCandidate candidate = connection.hostCandidate(connection.firstMid());
        post(() -> onIceCandidateDiscovered(connection.id, new SdpCandidate[]{candidate}));
        post(() -> onIceGatheringComplete(connection.id));
    }

    /**
     * In this stub the connection goes to CONNECTING and straight on to CONNECTED in the same
     * call, with no ICE checks or DTLS handshake. A WebRTC peer connection reports CONNECTED only
     * after both succeed, asynchronously, and may go to FAILED instead.
     */
    private void connect(Peer connection) {
        if (PeerConnection.PeerConnectionState.CONNECTED == connection.state) return;
        connection.connectedAt = System.currentTimeMillis();
        state(connection, PeerConnection.PeerConnectionState.CONNECTING);
        state(connection, PeerConnection.PeerConnectionState.CONNECTED);
    }

    private void state(Peer connection, PeerConnection.PeerConnectionState state) {
        connection.state = state;
        environment.log(false, "peer " + connection.id + " " + state);
        post(() -> streamListener.onPeerConnectionStatusChanged(connection.id, state));
    }

    private void closePeers() {
        for (Peer connection : new ArrayList<>(peers.values())) close(connection);
    }

    private void close(Peer connection) {
        for (MediaStream stream : connection.remoteStreams.values()) removed(stream);
        connection.remoteStreams.clear();
        peers.remove(connection.id);
        state(connection, PeerConnection.PeerConnectionState.CLOSED);
        if (connection.id.equals(localPeer)) {
            if (localAnnounced) {
                String peer = localPeer;
                post(() -> streamListener.onStreamRemoved(peer));
            }
            if (null != localScreenStream) {
                String peer = localPeer;
                post(() -> streamListener.onScreenStreamRemoved(peer));
            }
            localAnnounced = false;
            localStream = null;
            localScreenStream = null;
            localPeer = peers.isEmpty() ? null : peers.keySet().iterator().next();
            syncLocalStreams();
        }
    }

    private void syncLocalStreams() {
        if (null == localPeer) return;
        String peer = localPeer;
        local.cameraStreamId = "0_camera_" + peer;
        local.screenStreamId = "0_screenshare_" + peer;

        if (null == localStream) {
            localStream = new MediaStream(peer, handles.incrementAndGet());
            localStream.label(local.cameraStreamId);
        }
        List<AudioTrack> audio = new ArrayList<>();
        if (null != local.audio) audio.add(local.audio);
        List<VideoTrack> video = new ArrayList<>();
        if (null != local.camera) video.add(local.camera);
        boolean changed = !audio.equals(localStream.audioTracks()) || !video.equals(localStream.videoTracks());
        if (changed) {
            localStream.removeAudioTracks();
            localStream.removeVideoTracks();
            for (AudioTrack track : audio) localStream.addTrack(track);
            for (VideoTrack track : video) localStream.addTrack(track);
        }
        MediaStream stream = localStream;
        if (!localAnnounced && (!audio.isEmpty() || !video.isEmpty())) {
            localAnnounced = true;
            post(() -> streamListener.onStreamAdded(peer, stream));
        } else if (localAnnounced && changed) {
            post(() -> streamListener.onStreamUpdated(peer, stream));
        }

        if (null != local.screen && null == localScreenStream) {
            MediaStream screen = new MediaStream(peer, handles.incrementAndGet());
            screen.type(MediaStreamType.ScreenShare);
            screen.label(local.screenStreamId);
            screen.addTrack(local.screen);
            localScreenStream = screen;
            post(() -> streamListener.onScreenStreamAdded(peer, screen));
        } else if (null == local.screen && null != localScreenStream) {
            localScreenStream = null;
            post(() -> streamListener.onScreenStreamRemoved(peer));
        }
    }

    /**
     * Works out the streams the remote description sends and announces what changed since the previous one.
     */
    private void updateRemoteStreams(Peer connection) {
        Map<String, List<Sdp.Section>> sent = new LinkedHashMap<>();
        for (Sdp.Section section : connection.remote.sections) {
            if (!section.sends() || null == section.msidStream) continue;
            if (!"audio".equals(section.kind) && !"video".equals(section.kind)) continue;
            List<Sdp.Section> sections = sent.get(section.msidStream);
            if (null == sections) sent.put(section.msidStream, sections = new ArrayList<>());
            sections.add(section);
        }

        for (String streamId : new ArrayList<>(connection.remoteStreams.keySet())) {
            if (!sent.containsKey(streamId)) {
                MediaStream stream = connection.remoteStreams.remove(streamId);
                for (AudioTrack track : stream.audioTracks()) connection.remoteTrackStarts.remove(track.id());
                for (VideoTrack track : stream.videoTracks()) connection.remoteTrackStarts.remove(track.id());
                removed(stream);
            }
        }

        long now = System.currentTimeMillis();
        for (Map.Entry<String, List<Sdp.Section>> entry : sent.entrySet()) {
            String streamId = entry.getKey();
            MediaStream stream = connection.remoteStreams.get(streamId);
            boolean added = null == stream;
            if (added) {
                Matcher matcher = STREAM_ID.matcher(streamId);
                boolean named = matcher.matches();
                stream = new MediaStream(named ? matcher.group(2) : streamId, handles.incrementAndGet());
                stream.label(streamId);
                if (named && "screenshare".equals(matcher.group(1))) stream.type(MediaStreamType.ScreenShare);
                connection.remoteStreams.put(streamId, stream);
            }

            List<AudioTrack> audio = new ArrayList<>();
            List<VideoTrack> video = new ArrayList<>();
            for (Sdp.Section section : entry.getValue()) {
                if (!connection.remoteTrackStarts.containsKey(section.msidTrack))
                    connection.remoteTrackStarts.put(section.msidTrack, now);
                if ("audio".equals(section.kind)) audio.add(findAudio(stream.audioTracks(), section.msidTrack));
                else video.add(findVideo(stream.videoTracks(), section.msidTrack));
            }
            boolean changed = !audio.equals(stream.audioTracks()) || !video.equals(stream.videoTracks());
            if (changed) {
                stream.removeAudioTracks();
                stream.removeVideoTracks();
                for (AudioTrack track : audio) stream.addTrack(track);
                for (VideoTrack track : video) stream.addTrack(track);
            }

            MediaStream announced = stream;
            String participant = stream.peerId();
            boolean screen = MediaStreamType.ScreenShare.equals(stream.getType());
            if (added && screen) post(() -> streamListener.onScreenStreamAdded(participant, announced));
            else if (added) post(() -> streamListener.onStreamAdded(participant, announced));
            else if (changed && !screen) post(() -> streamListener.onStreamUpdated(participant, announced));
        }
    }

    private static AudioTrack findAudio(List<AudioTrack> tracks, String id) {
        for (AudioTrack track : tracks) if (track.id().equals(id)) return track;
        return new AudioTrack(id);
    }

    private static VideoTrack findVideo(List<VideoTrack> tracks, String id) {
        for (VideoTrack track : tracks) if (track.id().equals(id)) return track;
        return new VideoTrack(id);
    }

    private void removed(MediaStream stream) {
        String participant = stream.peerId();
        if (MediaStreamType.ScreenShare.equals(stream.getType()))
            post(() -> streamListener.onScreenStreamRemoved(participant));
        else post(() -> streamListener.onStreamRemoved(participant));
    }

    //endregion
}
