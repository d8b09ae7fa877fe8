/*
 * Stands in for the conferencing backend's media server: writes the SDP offers it sends to each
 * participant (its own sending slots, then one receiving section per forwarded remote track, whose
 * msid stream is "0_camera_<participant id>" or "0_screenshare_<participant id>") and the SDP
 * answers of the RTS viewer.
 */
package com.calvofen.backend;

import java.util.ArrayList;
import java.util.List;

final class Sdp {
    private Sdp() {
    }

    /** A remote track forwarded to a participant: kind "audio" or "video", stream id, track id. */
    static final class Track {
        final String kind;
        final String stream;
        final String id;

        Track(String kind, String stream, String id) {
            this.kind = kind;
            this.stream = stream;
            this.id = id;
        }
    }

    /**
     * Offer to one participant. Sections 0 and 1 take its audio and video (recvonly on the server
     * side while it sends, else inactive), section 2 its screen share; then one sendonly section per
     * remote track, with its msid and ssrc.
     */
    static String offer(String session, long version, String fingerprint, boolean audio, boolean video, boolean screen, List<Track> remote) {
        StringBuilder sdp = new StringBuilder();
        List<String> mids = new ArrayList<>();
        int count = 3 + remote.size();
        for (int i = 0; i < count; i++) mids.add(String.valueOf(i));
        head(sdp, session, version, mids);
        section(sdp, "audio", 0, fingerprint, audio ? "recvonly" : "inactive", "actpass", null);
        section(sdp, "video", 1, fingerprint, video ? "recvonly" : "inactive", "actpass", null);
        section(sdp, "video", 2, fingerprint, screen ? "recvonly" : "inactive", "actpass", null);
        int mid = 3;
        for (Track track : remote) section(sdp, track.kind, mid++, fingerprint, "sendonly", "actpass", track);
        return sdp.toString();
    }

    /**
     * Answer of the RTS server to a viewer's offer: every section of the offer, sending the
     * conference mix of its kind under the stream id.
     */
    static String answer(String offer, String session, String fingerprint, String stream) {
        List<String> kinds = new ArrayList<>();
        List<String> mids = new ArrayList<>();
        for (String line : offer.split("\\r?\\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2, line.indexOf(' ') > 0 ? line.indexOf(' ') : line.length()));
                mids.add(String.valueOf(mids.size()));
            } else if (line.startsWith("a=mid:") && !mids.isEmpty()) {
                mids.set(mids.size() - 1, line.substring(6).trim());
            }
        }
        StringBuilder sdp = new StringBuilder();
        head(sdp, session, 1, mids);
        for (int i = 0; i < kinds.size(); i++) {
            Track track = new Track(kinds.get(i), stream, stream + "-" + kinds.get(i) + "-" + mids.get(i));
            sectionWithMid(sdp, kinds.get(i), mids.get(i), fingerprint, "sendonly", "passive", track);
        }
        return sdp.toString();
    }

    static String candidate(int port) {
        return "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0";
    }

    static long ssrc(String trackId) {
        return (trackId.hashCode() & 0x7fffffffL) + 1;
    }

    private static void head(StringBuilder sdp, String session, long version, List<String> mids) {
        line(sdp, "v=0");
        line(sdp, "o=- " + (session.hashCode() & 0x7fffffffL) + " " + version + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        line(sdp, "a=group:BUNDLE " + String.join(" ", mids));
        line(sdp, "a=msid-semantic: WMS *");
    }

    private static void section(StringBuilder sdp, String kind, int mid, String fingerprint, String direction, String setup, Track track) {
        sectionWithMid(sdp, kind, String.valueOf(mid), fingerprint, direction, setup, track);
    }

    private static void sectionWithMid(StringBuilder sdp, String kind, String mid, String fingerprint, String direction, String setup, Track track) {
        boolean audio = "audio".equals(kind);
        String payload = audio ? "111" : "96";
        line(sdp, "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + payload);
        line(sdp, "c=IN IP4 0.0.0.0");
        line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
        line(sdp, "a=ice-ufrag:" + Integer.toHexString(fingerprint.hashCode()));
        line(sdp, "a=ice-pwd:" + Integer.toHexString(fingerprint.hashCode()) + "stand-in-password");
        line(sdp, "a=fingerprint:sha-256 " + fingerprint);
        line(sdp, "a=setup:" + setup);
        line(sdp, "a=mid:" + mid);
        line(sdp, "a=" + direction);
        line(sdp, "a=rtcp-mux");
        line(sdp, "a=rtpmap:" + payload + (audio ? " opus/48000/2" : " VP8/90000"));
        if (null != track) {
            long ssrc = ssrc(track.id);
            line(sdp, "a=msid:" + track.stream + " " + track.id);
            line(sdp, "a=ssrc:" + ssrc + " cname:" + track.stream);
            line(sdp, "a=ssrc:" + ssrc + " msid:" + track.stream + " " + track.id);
        }
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }
}
