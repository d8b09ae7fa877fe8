// Part of the stand-in for the maker's media engine: reads the SDP texts the engine is given (sessions made of
// media sections with their direction, mid, codecs and the msid of the stream they carry) and writes its own.
package com.calvofen.android.media;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Sdp {

    static final class Section {
        String kind;
        int port;
        String proto;
        List<String> payloads;
        String mid;
        String direction = "sendrecv";
        String setup;
        String msidStream;
        String msidTrack;
        final List<String> codecLines = new ArrayList<>();

        boolean sends() {
            return port != 0 && ("sendrecv".equals(direction) || "sendonly".equals(direction));
        }

        boolean receives() {
            return port != 0 && ("sendrecv".equals(direction) || "recvonly".equals(direction));
        }
    }

    private static final List<String> DIRECTIONS = Arrays.asList("sendrecv", "sendonly", "recvonly", "inactive");
    private static final List<String> CODEC_ATTRIBUTES = Arrays.asList("rtpmap", "fmtp", "rtcp-fb", "rtcp-mux",
            "rtcp-rsize", "extmap", "sctp-port", "max-message-size");

    final List<Section> sections = new ArrayList<>();
    boolean bundle;

    /**
     * @throws IllegalArgumentException when the text is not a session description with media sections
     */
    static Sdp parse(String text) {
        if (null == text) throw new IllegalArgumentException("SDP is null");
        String[] lines = text.trim().split("\\r?\\n");
        if (!"v=0".equals(lines[0].trim())) throw new IllegalArgumentException("SDP does not start with v=0");

        Sdp sdp = new Sdp();
        Section section = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length < 4) throw new IllegalArgumentException("Invalid media line: " + line);
                section = new Section();
                section.kind = parts[0];
                try {
                    section.port = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid media port: " + line);
                }
                section.proto = parts[2];
                section.payloads = Arrays.asList(parts).subList(3, parts.length);
                section.mid = String.valueOf(sdp.sections.size());
                sdp.sections.add(section);
            } else if (line.startsWith("a=")) {
                String attribute = line.substring(2);
                int colon = attribute.indexOf(':');
                String name = colon < 0 ? attribute : attribute.substring(0, colon);
                String value = colon < 0 ? "" : attribute.substring(colon + 1);
                if (null == section) {
                    // Only a=group:BUNDLE is read before the first m= line. Any other
                    // session-level attribute is dropped, including sendrecv, sendonly, recvonly
                    // and inactive. In SDP, such a session-level direction sets the default for
                    // every media section, whereas here each section starts as sendrecv unless it
                    // has its own line.
                    if ("group".equals(name) && value.startsWith("BUNDLE")) sdp.bundle = true;
                } else if ("mid".equals(name)) {
                    section.mid = value;
                } else if (DIRECTIONS.contains(name)) {
                    section.direction = name;
                } else if ("setup".equals(name)) {
                    section.setup = value;
                } else if ("msid".equals(name)) {
                    msid(section, value);
                } else if ("ssrc".equals(name) && value.contains(" msid:") && null == section.msidStream) {
                    msid(section, value.substring(value.indexOf(" msid:") + 6));
                } else if (CODEC_ATTRIBUTES.contains(name)) {
                    section.codecLines.add(line);
                }
            }
        }
        if (sdp.sections.isEmpty()) throw new IllegalArgumentException("SDP has no media section");
        return sdp;
    }

    private static void msid(Section section, String value) {
        String[] ids = value.trim().split(" ");
        section.msidStream = ids[0];
        section.msidTrack = ids.length > 1 ? ids[1] : ids[0];
    }

    static String answerDirection(String offered, boolean send) {
        switch (offered) {
            case "sendrecv":
                return send ? "sendrecv" : "recvonly";
            case "recvonly":
                return send ? "sendonly" : "inactive";
            case "sendonly":
                return "recvonly";
            default:
                return "inactive";
        }
    }
}
