/*
 * Holds one session description and the first SSRC found in its SDP text.
 */
package com.calvofen.sdk.media.peer;

public class SdpDescription {

    public SdpDescription(String type, String sdp) {
        this.type = type;
        this.sdp = sdp;
        final String SSRC_TAG_KEY = "a=ssrc:";
        this.ssrc = 0;
        // For example, "a=ssrc:12345 cname:x" gives ssrc 12345; without such a line ssrc stays 0.
        for (String s : sdp.split("\\r?\\n")) {
            if (s.contains(SSRC_TAG_KEY)) {
                this.ssrc = Long.parseLong(
                        s.substring(SSRC_TAG_KEY.length()).split("\\s")[0]);
                break;
            }
        }
    }

    public String type;
    public String sdp;
    public String oid;
    public String state;
    public long ssrc;
}
