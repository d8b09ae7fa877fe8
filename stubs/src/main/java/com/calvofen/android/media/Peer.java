// Part of the stand-in for the maker's media engine: one peer connection. It keeps the signaling state, the
// remote description and the remote streams it announced, its ICE credentials and host candidate, and writes the
// engine's offers and answers. No packet is sent: the connection counts as established once both descriptions
// are set.
package com.calvofen.android.media;

import com.calvofen.android.media.stream.AudioTrack;
import com.calvofen.android.media.stream.VideoTrack;

import org.webrtc.PeerConnection;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Peer {
    enum Signaling {STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER}

    /**
     * The local tracks the engine offers to send, with their stream ids and ssrcs.
     */
    static final class LocalMedia {
        AudioTrack audio;
        VideoTrack camera;
        VideoTrack screen;
        String cameraStreamId;
        String screenStreamId;
        final Map<String, Integer> ssrcs = new HashMap<>();
    }

    /**
     * This stub offers only Opus for audio and only VP8 and H264 for video, where libwebrtc offers
     * a longer codec list.
     */
    private static final String AUDIO_CODECS = "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n";
    private static final String VIDEO_CODECS = "a=rtpmap:96 VP8/90000\r\na=rtcp-fb:96 nack\r\na=rtcp-fb:96 nack pli\r\n"
            + "a=rtpmap:102 H264/90000\r\na=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n";

    final String id;
    final long sessionId;
    final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    final Map<String, Long> remoteTrackStarts = new HashMap<>();
    final List<SdpCandidate> remoteCandidates = new ArrayList<>();
    PeerConnection.RTCConfiguration configuration;
    PeerConnection.PeerConnectionState state = PeerConnection.PeerConnectionState.NEW;
    Signaling signaling = Signaling.STABLE;
    Sdp remote;
    long reconnectToken;
    long connectedAt;
    String ufrag;
    private String pwd;
    private final String fingerprint;
    private final int port;
    private int version;

    Peer(String id, PeerConnection.RTCConfiguration configuration, SecureRandom random) {
        this.id = id;
        this.configuration = configuration;
        this.sessionId = random.nextLong() & Long.MAX_VALUE;
        this.port = 49152 + random.nextInt(16384);
        this.fingerprint = fingerprint(random);
        restartIce(random);
    }

    void restartIce(SecureRandom random) {
        ufrag = token(random, 4);
        pwd = token(random, 22);
    }

    /**
     * The host candidate always carries the loopback address and the one port drawn in the
     * constructor, unlike libwebrtc, which gathers its host candidates from the device's network
     * interfaces.
     */
    SdpCandidate hostCandidate(String mid) {
        return new SdpCandidate(mid, 0, "candidate:1 1 udp 2122260223 " + InetAddress.getLoopbackAddress().getHostAddress()
                + " " + port + " typ host generation 0 ufrag " + ufrag);
    }

    String firstMid() {
        return null == remote ? "0" : remote.sections.get(0).mid;
    }

    /**
     * Answers the remote offer section by section: each section the remote side can receive on carries the first
     * local track of its kind not yet placed (the camera first, then the screen for video).
     */
    String answer(LocalMedia local) {
        List<String> bundle = new ArrayList<>();
        for (Sdp.Section offered : remote.sections) if (0 != offered.port) bundle.add(offered.mid);
        StringBuilder sdp = header(remote.bundle ? bundle : null);
        AudioTrack audio = local.audio;
        List<VideoTrack> videos = new ArrayList<>();
        if (null != local.camera) videos.add(local.camera);
        if (null != local.screen) videos.add(local.screen);

        for (Sdp.Section offered : remote.sections) {
            if (0 == offered.port) {
                sdp.append("m=").append(offered.kind).append(" 0 ").append(offered.proto).append(' ')
                        .append(String.join(" ", offered.payloads)).append("\r\n")
                        .append("a=mid:").append(offered.mid).append("\r\na=inactive\r\n");
                continue;
            }
            String trackId = null;
            String streamId = null;
            if (offered.receives() && "audio".equals(offered.kind) && null != audio) {
                trackId = audio.id();
                streamId = local.cameraStreamId;
                audio = null;
            } else if (offered.receives() && "video".equals(offered.kind) && !videos.isEmpty()) {
                VideoTrack video = videos.remove(0);
                trackId = video.id();
                streamId = video == local.screen ? local.screenStreamId : local.cameraStreamId;
            }
            media(sdp, offered.kind, offered.proto, offered.payloads, offered.mid,
                    "actpass".equals(offered.setup) || "passive".equals(offered.setup) ? "active" : "passive");
            if (!"application".equals(offered.kind))
                sdp.append("a=").append(Sdp.answerDirection(offered.direction, null != trackId)).append("\r\n");
            // The offered codec lines are copied into the answer unchanged, whereas libwebrtc
            // answers only with the offered codecs it also supports.
            for (String line : offered.codecLines) sdp.append(line).append("\r\n");
            track(sdp, local, streamId, trackId);
        }
        return sdp.toString();
    }

    /**
     * Offers an audio and a video section (receiving as asked, sending the local tracks), plus a sending-only
     * video section for the screen.
     */
    String offer(boolean receiveAudio, boolean receiveVideo, LocalMedia local) {
        List<String[]> plan = new ArrayList<>();
        if (receiveAudio || null != local.audio) plan.add(new String[]{"audio", null == local.audio ? null : local.audio.id(), local.cameraStreamId});
        if (receiveVideo || null != local.camera) plan.add(new String[]{"video", null == local.camera ? null : local.camera.id(), local.cameraStreamId});
        if (null != local.screen) plan.add(new String[]{"video", local.screen.id(), local.screenStreamId});

        List<String> bundle = new ArrayList<>();
        for (int i = 0; i < plan.size(); i++) bundle.add(String.valueOf(i));
        StringBuilder sdp = header(bundle);
        for (int i = 0; i < plan.size(); i++) {
            String[] item = plan.get(i);
            boolean audio = "audio".equals(item[0]);
            boolean receive = i < 2 && (audio ? receiveAudio : receiveVideo);
            boolean send = null != item[1];
            List<String> payloads = new ArrayList<>();
            if (audio) payloads.add("111");
            else {
                payloads.add("96");
                payloads.add("102");
            }
            media(sdp, item[0], "UDP/TLS/RTP/SAVPF", payloads, String.valueOf(i), "actpass");
            sdp.append("a=").append(send ? (receive ? "sendrecv" : "sendonly") : "recvonly").append("\r\n")
                    .append("a=rtcp-mux\r\n").append(audio ? AUDIO_CODECS : VIDEO_CODECS);
            track(sdp, local, item[2], item[1]);
        }
        return sdp.toString();
    }

    private StringBuilder header(List<String> bundle) {
        StringBuilder sdp = new StringBuilder("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(++version).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\n");
        if (null != bundle) sdp.append("a=group:BUNDLE ").append(String.join(" ", bundle)).append("\r\n");
        return sdp.append("a=msid-semantic: WMS\r\n");
    }

    private void media(StringBuilder sdp, String kind, String proto, List<String> payloads, String mid, String setup) {
        sdp.append("m=").append(kind).append(" 9 ").append(proto).append(' ').append(String.join(" ", payloads)).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                .append("a=ice-pwd:").append(pwd).append("\r\n")
                .append("a=ice-options:trickle\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=mid:").append(mid).append("\r\n");
    }

    private void track(StringBuilder sdp, LocalMedia local, String streamId, String trackId) {
        if (null == trackId) return;
        int ssrc = local.ssrcs.get(trackId);
        sdp.append("a=msid:").append(streamId).append(' ').append(trackId).append("\r\n")
                .append("a=ssrc:").append(ssrc).append(" cname:").append(ufrag).append("\r\n")
                .append("a=ssrc:").append(ssrc).append(" msid:").append(streamId).append(' ').append(trackId).append("\r\n");
    }

    private static String token(SecureRandom random, int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return token.toString();
    }

    /**
     * The fingerprint is the SHA-256 digest of random bytes rather than of a DTLS certificate, as
     * it is in WebRTC.
     */
    private static String fingerprint(SecureRandom random) {
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (hex.length() > 0) hex.append(':');
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
