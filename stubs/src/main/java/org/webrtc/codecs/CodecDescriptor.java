// Stand-in for the WebRTC fork's codecs.CodecDescriptor: a codec name prefix allowed from an Android SDK level,
// for encoding or decoding.
package org.webrtc.codecs;

public class CodecDescriptor {
    public final String prefix;
    public final int minSdk;
    public final boolean isEncoder;

    public CodecDescriptor(String prefix, int minSdk, boolean isEncoder) {
        this.prefix = prefix;
        this.minSdk = minSdk;
        this.isEncoder = isEncoder;
    }
}
